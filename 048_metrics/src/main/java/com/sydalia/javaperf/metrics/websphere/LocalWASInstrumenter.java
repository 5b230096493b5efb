/*
 * Reads the PMI instrumentation level string from a WebSphere Perf MBean through the AdminService,
 * sets per-module requested levels from the metrics being collected, and writes the string back
 * only when it differs. syncInstrumentation drives the sequence. initState clears cached state,
 * finds the MBean for serverName and parses its current string into descriptors. getRequestedState
 * stamps each measurement's level onto those descriptors, and applyInstrumentation rebuilds and
 * compares the string. All state sits in fields that each step reads from the step before, so the
 * steps only give a correct result in that order.
 */
package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.management.AdminService;
import com.sydalia.javaperf.metrics.plugin.Measurement;
import com.sydalia.javaperf.metrics.plugin.management.Properties;
import com.sydalia.javaperf.metrics.plugin.metric.Metric;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.ObjectName;

/*
 * Use this class to set the instrumentation level in the MBean
 * based on the metric requested
 */
public class LocalWASInstrumenter {
    private static final Trace trace = Trace.getInstance(LocalWASInstrumenter.class);
    private boolean verbose;
    private ObjectName perfOName;
    private AdminService as;
    /**
     * Descriptors keyed by module name, created from the MBean's current string and then given
     * requested levels.
     */
    private Hashtable instrDescrs;
    /**
     * Used as a set: keys are the distinct trimmed MBeanType values seen in the metrics, each
     * mapped to "true".
     */
    private Hashtable types;
    /**
     * Module names in the order they appeared in the current string; this order, not the
     * hashtable's, decides the order of the rebuilt string.
     */
    private Vector modules;
    /**
     * Raw string read from the MBean; it becomes null when the invoke returns null.
     */
    private String currentInstr;
    private String requestedInstr;
    private String serverName;

    public LocalWASInstrumenter() {
        verbose = false;
        perfOName = null;
        as = null;
        instrDescrs = new Hashtable();
        types = new Hashtable();
        modules = new Vector();
        currentInstr = "";
        requestedInstr = "";
        serverName = "default server";
        // The trace level is checked once here, so verbose logging follows the level at
        // construction time.
        verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
        if (verbose) trace.log(TraceLevel.VERBOSE, "In constructor");
    }

    public void setAdminService(AdminService service) {
        as = service;
    }

    public void initState() throws Throwable {
        clearState();
        perfOName = null;
        // A null server name skips the lookup, leaving perfOName null so no descriptors are
        // loaded.
        if (serverName != null) getPerfMBean();
        // perfOName is reset before the lookup, so nothing is read when the new lookup finds no
        // MBean.
        if (perfOName != null) getInstrumentation();
    }

    public void setServerName(String name) {
        serverName = name;
    }

    public void clearState() {
        instrDescrs.clear();
        types.clear();
        modules.removeAllElements();
        currentInstr = "";
        requestedInstr = "";
    }

    public void syncInstrumentation(List metrics) throws Throwable {
        try {
            if (as != null && metrics != null) {
                // Order matters: requested levels can only be set on descriptors that initState
                // created, and applyInstrumentation rebuilds from them.
                initState();
                getRequestedState(metrics);
                applyInstrumentation();
            } else trace.log(TraceLevel.WARNING, "AdminService is null not calling syncInstrumentation");
        } catch (Throwable th) {
            trace.log(TraceLevel.DEBUG, "Unexpected Exception in syncInstrumentation", th);
            throw th;
        }
    }

    public void parseInstrumentation() {
        String moduleName = "";
        String level = "";
        // For example "beanModule=H:jvmRuntimeModule=L" yields two elements, each split at its
        // first '='; an element without '=' yields a descriptor with an empty module name and
        // level.
        StringTokenizer st = new StringTokenizer(currentInstr, ":");
        while (st.hasMoreElements()) {
            moduleName = "";
            level = "";
            String element = (String) st.nextElement();
            int equal = element.indexOf("=");
            if (equal >= 0) {
                moduleName = element.substring(0, equal);
                level = element.substring(equal + 1);
            }
            InstrumentationDescriptor descr = new InstrumentationDescriptor(moduleName, level);
            // A repeated module name replaces the earlier descriptor in the map but is appended to
            // modules again.
            instrDescrs.put(moduleName, descr);
            modules.addElement(moduleName);
        }
    }

    public void getRequestedState(List metrics) throws Throwable {
        try {
            Iterator imetric = metrics.iterator();
            while (imetric.hasNext()) {
                Metric metric = ((Measurement) imetric.next()).getMetric();
                String metricName = metric.getMetricDescriptor().getMetricName();
                // The module name is the text before the first '.', so "beanModule.createCount"
                // gives "beanModule"; a name without '.' makes indexOf return -1 and substring
                // throw, which the catch logs and rethrows.
                String moduleName = metricName.substring(0, metricName.indexOf("."));
                Properties props = metric.getMetricDescriptor().getProperties();
                String mBeanType = props.getString("MBeanType");
                mBeanType = mBeanType.trim();
                String instrumentationLevel = props.getString("InstrumentationLevel");
                if (verbose) trace.log(TraceLevel.VERBOSE, "mBeanType: " + mBeanType);
                if (verbose) trace.log(TraceLevel.VERBOSE, "instrumentationLevel: " + instrumentationLevel);
                if (verbose) trace.log(TraceLevel.VERBOSE, "metricName is: " + metricName);
                if (!types.containsKey(mBeanType)) {
                    if (verbose) trace.log(TraceLevel.VERBOSE, "Adding Type:" + mBeanType);
                    types.put(mBeanType, "true");
                }
                // Metrics for modules absent from the current string are ignored, so no new module
                // is added to the rebuilt string.
                if (instrDescrs.containsKey(moduleName)) {
                    InstrumentationDescriptor descr = (InstrumentationDescriptor) instrDescrs.get(moduleName);
                    descr.setRequestedLevel(instrumentationLevel);
                }
            }
        } catch (Throwable th) {
            trace.log(TraceLevel.ERROR, "Unexpected Exception in getRequestedState", th);
            throw th;
        }
    }

    public void getPerfMBean() throws Throwable {
        try {
            // With serverName "server1" the pattern is "WebSphere:*,type=Perf,process=server1";
            // the * lets other key properties such as node be present.
            ObjectName on = new ObjectName("WebSphere:*,type=Perf,process=" + serverName);
            Set objectNameSet = as.queryNames(on, null);
            if (objectNameSet != null) {
                Iterator i = objectNameSet.iterator();
                while (i.hasNext()) {
                    on = (ObjectName) i.next();
                    String type = on.getKeyProperty("type");
                    // Each matching name overwrites perfOName, so with several matches the last
                    // one returned by the iterator is used.
                    if (type != null && type.equalsIgnoreCase("Perf")) {
                        perfOName = on;
                        String node = perfOName.getKeyProperty("node");
                        String process = perfOName.getKeyProperty("process");
                        if (verbose) trace.log(TraceLevel.VERBOSE, "Node: " + node + ", Process: " + process);
                    }
                }
            } else trace.log(TraceLevel.ERROR, "main: ERROR: no object names found");
            if (perfOName == null)
                trace.log(TraceLevel.ERROR, "Cannot get PerfMBean. Make sure PMI is enabled for " + serverName);
        } catch (Exception ex) {
            trace.log(TraceLevel.ERROR, "Unexpected Exception in getPerfMBean()", ex);
            throw ex;
        }
    }

    protected void getInstrumentationLevelString() throws Throwable {
        currentInstr = "";
        try {
            // Invoked with no parameters or signature; the result is cast to String and may be
            // null.
            currentInstr = (String) as.invoke(perfOName, "getInstrumentationLevelString", null, null);
        } catch (Exception ex) {
            trace.log(TraceLevel.ERROR, "getInstrumentationLevel: Exception Thrown", ex);
            throw ex;
        }
    }

    protected void applyInstrumentation() throws Throwable {
        createInstrumentationLevelString();
        if (verbose) trace.log(TraceLevel.VERBOSE, "Requested Instr: " + requestedInstr);
        if (verbose) trace.log(TraceLevel.VERBOSE, "Current Instr: " + currentInstr);
        // Compared ignoring case, so no MBean write happens when the rebuilt string matches; a
        // null currentInstr never matches, so the set is invoked.
        if (!requestedInstr.equalsIgnoreCase(currentInstr)) setInstrumentationLevelString(requestedInstr, true);
    }

    protected void getInstrumentation() throws Throwable {
        getInstrumentationLevelString();
        if (currentInstr != null) parseInstrumentation();
    }

    protected void setInstrumentationLevelString(String instr, boolean recursive) throws Throwable {
        try {
            // The boolean is autoboxed to Boolean to match the "java.lang.Boolean" entry in the
            // signature.
            Object[] params = {instr, recursive};
            String[] signature = {"java.lang.String", "java.lang.Boolean"};
            as.invoke(perfOName, "setInstrumentationLevel", params, signature);
            if (verbose) trace.log(TraceLevel.VERBOSE, "SET PERFORMED");
        } catch (Exception ex) {
            trace.log(TraceLevel.DEBUG, "setInstrumentationLevel: Exception Thrown", ex);
            throw ex;
        }
    }

    protected void createInstrumentationLevelString() {
        requestedInstr = "";
        // For modules [beanModule, jvmRuntimeModule] with requested levels H and N this builds
        // "beanModule=H:jvmRuntimeModule=N:".
        for (int i = 0; i < modules.size(); i++) {
            InstrumentationDescriptor descr = (InstrumentationDescriptor) instrDescrs.get(modules.elementAt(i));
            requestedInstr = requestedInstr + descr.getModuleName() + "=" + descr.getRequestedLevel() + ":";
        }

        // drop the trailing separator
        if (requestedInstr.length() > 0) {
            // That gives "beanModule=H:jvmRuntimeModule=N"; an empty module list leaves "".
            requestedInstr = requestedInstr.substring(0, requestedInstr.length() - 1);
        }
    }

    /**
     * Returns the table itself, which each sync clears and refills.
     */
    public Hashtable getTypes() {
        return types;
    }

    protected Vector getModules() {
        return modules;
    }
}
