/*
 * Turns a list of requested measurements into one custom statistic-set string and pushes it to a
 * WebSphere Perf MBean through an AdminClient. syncInstrumentation drives the sequence: initState
 * clears the per-call collections and looks up the Perf MBean; getRequestedState groups statistic
 * ids by module and records MBean types; applyInstrumentation builds the colon-joined string and
 * invokes the MBean only when that string differs, ignoring case, from the last one applied. The
 * AdminClient must be set before syncing, since both the lookup and the invocation use it.
 * prevInstr survives initState, so an unchanged request makes no remote calls.
 */
package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.management.AdminClient;
import com.sydalia.javaperf.metrics.plugin.Measurement;
import com.sydalia.javaperf.metrics.plugin.management.Properties;
import com.sydalia.javaperf.metrics.plugin.metric.Metric;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

public class WASInstrumenter {

  private static final Trace trace = 
    Trace.getInstance(WASInstrumenter.class);
  /**
   * Both trace flags are read once when the instance is built, so later trace-level changes do not
   * reach this instance.
   */
  private boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
  private boolean diagnostic = 
    trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

  private ObjectName perfOName = null;
  private AdminClient ac = null;
  /**
   * Used as a set of requested MBean types; the value is always "true" and only the keys matter to
   * getTypes callers.
   */
  private Hashtable types = new Hashtable();
  private HashSet modules = new HashSet();
  /**
   * Maps each module name to the descriptor that collects its statistic ids; modules holds the
   * same keys and drives iteration when the string is built.
   */
  private Hashtable instrDescrs = new Hashtable();
  private String serverName = "server1";

  /**
   * Holds the last string applied without an exception. Starting empty means a first request that
   * is also empty causes no MBean calls.
   */
  private String prevInstr = "";

  public WASInstrumenter() {
    if (verbose)
      trace.log(TraceLevel.VERBOSE, "In constructor");
  }

  public void setAdminClient(AdminClient ac) {
    this.ac = ac;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public Hashtable getTypes() {
    return types;
  }

  protected HashSet getModules() {
    return modules;
  }
  
  /**
   * When serverName is null the lookup is skipped, and perfOName keeps whatever an earlier lookup
   * found.
   */
  public void initState() throws Throwable{

    types.clear();
    modules.clear();
    instrDescrs.clear();
    if (serverName != null) 
      getPerfMBean();
  }

  public void syncInstrumentation(List desiredMetrics) 
    throws Throwable {

    if (verbose)
      trace.log(TraceLevel.VERBOSE, "in syncInstrumentation");
    try {
      if ((ac != null) && (desiredMetrics != null)){      
      
        // Clearing first makes each sync reflect only this list; otherwise modules and ids from
        // earlier calls would stay in the generated string.
        initState(); 
        
        getRequestedState(desiredMetrics);      
         
        applyInstrumentation();
      }  
      else
        trace.log(TraceLevel.WARNING, "AdminClient is null not calling " +
          "syncInstrumentation");
    }
    catch (Throwable t) {
      trace.log(TraceLevel.ERROR, "Unexpected Exception in " +
        "syncInstrumentation", t); 
      // Rethrown after logging so the caller sees the failure; prevInstr is not updated on this
      // path.
      throw t; 
    }
  }

  public void getRequestedState(List desiredMetrics) throws Throwable {

    if (verbose)
      trace.log(TraceLevel.VERBOSE, "in getRequestedState");
    try {          
      Iterator imetric = desiredMetrics.iterator();
      while (imetric.hasNext()) {
        Measurement measurement = (Measurement)imetric.next();
        Metric metric = measurement.getMetric();
        String metricName = metric.getMetricDescriptor().getMetricName();
        // The module is the text before the first dot, e.g. "jvmRuntimeModule.freeMemory" gives
        // "jvmRuntimeModule". With no dot, indexOf returns -1 and substring throws, which the
        // catch logs and rethrows.
        String moduleName = 
          metricName.substring(0, metricName.indexOf("."));

        Properties props = metric.getMetricDescriptor().getProperties();

        String mBeanType = props.getString("MBeanType");
        mBeanType = mBeanType.trim();
        String idStr = props.getString("StatisticId");
        idStr = idStr.trim();

        if (diagnostic)
          trace.log(TraceLevel.DIAGNOSTIC, 
            "metricName: " +  metricName + ", " + 
            "mBeanType: " + mBeanType + ", " +
            "moduleName: " + moduleName + ", " +
            "id: " + idStr);

        modules.add(moduleName);          
        // A duplicate type leaves the map unchanged, because the stored value is always the same.
        if (!types.containsKey(mBeanType))
          types.put(mBeanType, "true");  
        addInstrumentationDesrciptor(moduleName, idStr);
      } 
    }
    catch (Throwable t) {
      trace.log(TraceLevel.ERROR, "Unexpected Exception in " +
        "getRequestedState", t); 
      throw t; 
    }
  }
  
  protected void applyInstrumentation() throws Throwable{
    
    if (verbose)
      trace.log(TraceLevel.VERBOSE, "in applyInstrumentation");
    String requestedInstr = createInstrumentationString();
    if (verbose)
      trace.log(TraceLevel.VERBOSE, 
        "applyInstrumentation: Requested Instr: " 
        + requestedInstr);
    if (verbose)
      trace.log(TraceLevel.VERBOSE, 
        "applyInstrumentation: prev Instr: " + prevInstr);
    // Equal strings differing only in case count as unchanged and are not reapplied.
    if (!requestedInstr.equalsIgnoreCase(prevInstr)) {
      setInstrumentationString(requestedInstr, true);
      prevInstr = requestedInstr;
    }
  }

  protected void setInstrumentationString(String instr, boolean recursive)
    throws Throwable {
    
    try {
      // reset the statistic set, switch to custom, then apply the custom string
      Object[] params = {"none"};
      String[] signature = {"java.lang.String"};
      // Each call goes to the MBean found by getPerfMBean; the three invocations must run in this
      // order so the custom string lands on a freshly reset custom set.
      ac.invoke(perfOName, "setStatisticSet", params, signature);
      params = new Object[]{"custom"};
      signature = new String[]{"java.lang.String"};
      ac.invoke(perfOName, "setStatisticSet", params, signature);
      params = new Object[]{instr, Boolean.valueOf(recursive)};
      signature = new String[]{"java.lang.String", "java.lang.Boolean"}; 
      ac.invoke(perfOName, "setCustomSetString", params, signature);
      if (verbose)
        trace.log(TraceLevel.VERBOSE, "SET PERFORMED, " +
          "CustomSetString is: " + instr);
    }
    catch (Exception ex) {
      trace.log(TraceLevel.ERROR, 
        "setInstrumentationString: Exception Thrown", ex);
      // Only Exceptions are logged here; Errors propagate without this log entry.
      throw ex;
    }
  }
  
  protected String createInstrumentationString() {

    StringBuffer buf = new StringBuffer();
    // Module order follows HashSet iteration, not the order of the requested metrics.
    Iterator iter = modules.iterator();
    while (iter.hasNext()) {
      String moduleName = (String)iter.next();
      InstrumentationDescriptor instrDescr = (InstrumentationDescriptor)
        instrDescrs.get(moduleName);
      // The separator goes only between entries: modules with strings "a" and "b" give "a:b". Each
      // module has a descriptor, because getRequestedState adds both together.
      if (buf.length() != 0)
        buf.append(":");
      buf.append(instrDescr.getCustomString());
    }
    if (verbose)
      trace.log(TraceLevel.VERBOSE, 
        "created Custom Set String: " + buf.toString());
    return buf.toString();  
  }
  
  /**
   * If several Perf names match, the last one returned is kept. If none match, perfOName is left
   * null and only an error is logged.
   */
  public void getPerfMBean() throws Throwable{

    try {
      this.perfOName = null;
      // The pattern matches any WebSphere-domain name that has type=Perf and process equal to
      // serverName, whatever its other keys.
      ObjectName on = new ObjectName("WebSphere:*,type=Perf," + 
        "process=" + this.serverName);
      Set objectNameSet = ac.queryNames(on, null);
      if (objectNameSet != null) {
        Iterator i = objectNameSet.iterator();
        while (i.hasNext()) {
          on = (ObjectName)i.next();
          String type = on.getKeyProperty("type");
          // A case-insensitive recheck of the type key on each returned name.
          if ((type != null) && (type.equalsIgnoreCase("Perf"))) {
            this.perfOName = on;            
            String node = perfOName.getKeyProperty("node");
            String process = perfOName.getKeyProperty("process");
            if (verbose)
              trace.log(TraceLevel.VERBOSE, "Node: " + node + ", " +
                "Process: " + process);
          }
        }
      }
      else
        trace.log(TraceLevel.ERROR, "main: ERROR: no object names found");        
      if (this.perfOName == null)
        trace.log(TraceLevel.ERROR, "Cannot get PerfMBean. Make sure " 
          + "PMI is enabled for " + this.serverName);
    }
    catch (Exception ex) {
      trace.log(TraceLevel.ERROR, "Unexpected Exception in getPerfMBean()", 
       ex); 
      throw ex; 
    }
  }
  
  /**
   * Reuses an existing descriptor, so all ids for one module collect into a single entry of the
   * custom string.
   */
  private void addInstrumentationDesrciptor(String moduleName, 
                                                    String idStr){ 

    InstrumentationDescriptor descr = null;
    if (instrDescrs.containsKey(moduleName)) 
      descr = (InstrumentationDescriptor)instrDescrs.get(moduleName);
    else {
      descr = new InstrumentationDescriptor(moduleName);
      instrDescrs.put(moduleName, descr);
    }
    descr.addId(idStr);
  }
}
