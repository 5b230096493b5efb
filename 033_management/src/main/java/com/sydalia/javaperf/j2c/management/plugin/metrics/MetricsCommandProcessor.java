/*
 * Applies management commands that read and change the metrics configuration of one JVM, named by
 * a ServerID, through a file-based engine configuration. Settings commands and add-metric commands
 * share one cycle. First createCurrentState reloads the task descriptor and indexes its collector
 * parameters, groups and measurements into the instance's hash tables. Then a change step edits
 * those descriptor objects in place, and persist writes them back. These tables, the current
 * descriptors and the connector version and type are instance fields shared between calls, so the
 * cycle must run in that order on one instance; the add paths are synchronized and the settings
 * paths are not.
 */
package com.sydalia.javaperf.j2c.management.plugin.metrics;

import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.management.plugin.command.CommandContext;
import com.sydalia.javaperf.j2c.management.plugin.command.CommandProcessor;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.GroupDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableGroupDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableMeasurementDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableMetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableMetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableParameters;
import com.sydalia.javaperf.metrics.plugin.management.MutableProperties;
import com.sydalia.javaperf.metrics.plugin.management.MutableTaskDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.metrics.plugin.management.file.FileBasedEngineConfiguration;
import com.sydalia.javaperf.metrics.plugin.management.util.PWConverter;
import com.sydalia.javaperf.mxp.BeanAttributeDescriptor;
import com.sydalia.javaperf.mxp.BeanDescriptor;
import com.sydalia.javaperf.mxp.MXPTopLevelPlugIn;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Processor for metrics commands.
 */
public class MetricsCommandProcessor extends CommandProcessor {
  private static final Trace                       trace                        = Trace
                                                                                    .getInstance(MetricsCommandProcessor.class);
  /**
   * Every descriptor load and save in this class goes through this file-based configuration.
   */
  private FileBasedEngineConfiguration             fbec                         = new FileBasedEngineConfiguration();

  /**
   * Collector descriptor of the DefaultConnector. createCurrentState resets it to null and only
   * addMetricsToObjects loads it, so persist writes it only on the add path.
   */
  private MutableMetricsCollectorDescriptor        collectorDescr               = null;

  /**
   * Indexes filled by createCurrentState: measurements by metric name, parameters by name, the
   * MutableParameters owning each parameter by that same name, and groups by group name. A
   * parameter name found under several collectors keeps only the last collector's entry.
   */
  Hashtable measurementsTable = new Hashtable();
  Hashtable parametersTable = new Hashtable();
  Hashtable parameterOwnersTable = new Hashtable();
  Hashtable groupsTable = new Hashtable();
  /**
   * Task descriptor last loaded for a server; runGetMetrics, createCurrentState and
   * addMetricsToObjects set it, and persist saves the in-place edits made to it.
   */
  MutableTaskDescriptor descr = null;
  MutableParameters mutableParams = null;
  /**
   * connectorName ends as the last collector reference's name, while version and type come only
   * from a reference named DefaultConnector, ignoring case. None of them are reset between calls,
   * so a task without that reference keeps earlier values.
   */
  private String connectorName = "";
  private String connectorVersion = "";
  private String connectorType = "";



	  /**
	   * Needs exactly one argument, the JVM ID, and returns the task descriptor's string form as
	   * the response body. When no descriptor exists, the toString call on null throws and is
	   * reported as an XML creation error.
	   */
	  public void runGetMetrics(CommandContext ctx)
	  {
		List args = ctx.getArguments();

	    if (args == null || args.size() != 1)
	    {
	      sendErrorResponse(ctx, "GetMetrics requires a JVM ID argument", null);
	      return;
	    }

	    try
	    {
	      ServerID serverid = new ServerID((String) args.get(0));

	      descr = (MutableTaskDescriptor)fbec.getTaskDescriptor(serverid);
		  String metricsXml = descr.toString();

	      sendResponse(ctx, null, metricsXml);
	    }
	    catch (Exception e)
	    {
	      sendErrorResponse(ctx, "Error creating XML: " + e.toString(), null);
	    }
	}

  /**
   * Saves the XML text in the second argument as the task descriptor unchanged; any exception
   * while saving is reported as invalid XML, and then no success response is sent.
   */
  public void runSetMetricsXml(CommandContext ctx) {
    List args = ctx.getArguments();
    if (args == null || args.size() != 2) {
      sendErrorResponse(ctx, "SetMetrics requires a JVM ID argument and an XML argument", null);
      return;
    }

    try {
      ServerID serverid = new ServerID((String) args.get(0));
      String metricsXml = (String) args.get(1);

      fbec.saveTaskDesriptorString(serverid, metricsXml);

    } catch (Exception e) {
      sendErrorResponse(ctx, "Invalid XML format: " + e.toString(), null);
      return;
    }
    sendResponse(ctx, "Update successful", null);
  }

  /**
   * The second argument is the '#'-separated settings string read by makeIncrementalChanges, not
   * XML. Any exception from the load, edit or save cycle is reported with the invalid-XML message.
   */
  public void runSetMetrics(CommandContext ctx) {
    List args = ctx.getArguments();

    if (args == null || args.size() != 2) {
      sendErrorResponse(ctx, "SetMetrics requires a JVM ID argument and an XML argument", null);
      return;
    }

    try {
      ServerID serverid = new ServerID((String) args.get(0));
      String settingsString = (String) args.get(1);

      processSettings(serverid, settingsString);

    } catch (Exception e) {
      sendErrorResponse(ctx, "Invalid XML format: " + e.toString(), null);
      return;
    }
    sendResponse(ctx, "Update successful", null);

  }

  protected void processSettings(ServerID id, String settings) {

    // create the complete
    // descriptors for this
    // server instance
    createCurrentState(id);

    // Must follow createCurrentState, because every change is looked up in the tables and the
    // descriptor it fills. collectorDescr is null at this point, so persist writes only the task
    // descriptor.
    makeIncrementalChanges(settings, id);

    persist(id);

  }

  /**
   * Clearing first keeps entries from an earlier server or call out of the lookups. With no task
   * descriptor the tables stay empty and descr is null.
   */
  protected void createCurrentState(ServerID id) {
    measurementsTable.clear();
    parametersTable.clear();
    parameterOwnersTable.clear();
    groupsTable.clear();
    collectorDescr = null;

    descr = (MutableTaskDescriptor) fbec.getTaskDescriptor(id);

    if (descr != null) {

      // get collectors
      List collectors = descr.getCollectorReferences();
      Iterator colsIter = collectors.iterator();
      while (colsIter.hasNext()) {
        MetricsWorkerThreadDescriptor.CollectorReference ref = (MetricsWorkerThreadDescriptor.CollectorReference) colsIter
            .next();
        connectorName = ref.getCollectorName();
        if (connectorName.equalsIgnoreCase("DefaultConnector")) {
          connectorVersion = ref.getCollectorVersion();
          connectorType = ref.getCollectorType();
          trace.log(TraceLevel.DEBUG, "connectorVersion: " + connectorVersion + " connectorType:" + connectorType);
        }
        mutableParams = (MutableParameters) ref.getParameters();
        Iterator iter = mutableParams.getParameters().iterator();
        while (iter.hasNext()) {
          Parameters.Parameter param = (Parameters.Parameter) iter.next();
          String nm = param.getParameterName();
          String val = param.getString();
          parametersTable.put(nm, param);
          parameterOwnersTable.put(nm, mutableParams);
        }
      }

      // get metrics
      List groups = descr.getGroupDescriptors();
      Iterator groupsIter = groups.iterator();
      while (groupsIter.hasNext()) {
        GroupDescriptor gdp = (GroupDescriptor) groupsIter.next();
        groupsTable.put(gdp.getGroupName(), gdp);

        List measurements = gdp.getMeasurementDescriptors();
        Iterator mmts = measurements.iterator();
        while (mmts.hasNext()) {
          MutableMeasurementDescriptor md = (MutableMeasurementDescriptor) mmts.next();
          measurementsTable.put(md.getMetricName(), md);
        }
      }

    }
  }

  /**
   * Each '#'-separated element has the form Prefix:name=value, where name lies between the first
   * ':' and the first '=' and value is the trimmed rest. For example 'Property:enabled= true'
   * gives name 'enabled' and value 'true'. An element without '=' makes substring throw, and
   * elements with any other prefix are ignored.
   */
  protected void makeIncrementalChanges(String settings, ServerID id) {
    StringTokenizer st = new StringTokenizer(settings, "#");
    while (st.hasMoreTokens()) {
      String element = (String) st.nextElement();
      String name = element.substring(element.indexOf(":") + 1, element.indexOf("="));
      String value = element.substring(element.indexOf("=") + 1);
      value = value.trim();
      if (element.startsWith("Property:")) { // do stuff with the properties
                                               // eg: enabled xxxxxxxxx
        if (name.equalsIgnoreCase("enabled")) {
          // new Boolean gives true only for 'true' in any letter case, so any other text disables
          // the task.
          boolean state = (new Boolean(value)).booleanValue();
          descr.setEnabled(state);
        } else {
          // A name that createCurrentState did not read gives null here, and the next call then
          // throws.
          Parameters.Parameter param = (Parameters.Parameter) parametersTable.get(name);
          String oldValue = param.getString();
          // The incoming value is decrypted only for the comparison; the string as sent is what
          // gets stored.
          String decryptedNewValue = value;
          if (param.isEncrypted()) {
            decryptedNewValue = decrypt(value);
          }
          // Nothing is written when the parameter has no current value or the new value equals it.
          if (oldValue != null && !oldValue.equals(decryptedNewValue)) {
            // The value is written to the parameter set of the collector the parameter was read
            // from.
            ((MutableParameters) parameterOwnersTable.get(name)).setString(name, value);
          }
        }
      } else if (element.startsWith("Metric:")) {
        // Metric names not in the task are skipped without error.
        MutableMeasurementDescriptor md = (MutableMeasurementDescriptor) measurementsTable.get(name);
        if (md != null) {
          md.setEnabled(new Boolean(value));
        }
      } 
    }
  }
  
  /**
   * Delegates to PWConverter; used only to compare an encrypted parameter's new value with its
   * current one.
   */
  private static String decrypt(String value){
	  String valueDecrypted = PWConverter.decrypt(value);
	  return valueDecrypted;
  }

  /**
   * A save that fails reaches the caller; other errors are printed. The collector descriptor is
   * saved only after addMetricsToObjects has loaded it.
   */
  protected void persist(ServerID id) {
    // here value objects have been manipulated and need to be persisted

    try {
      // The task descriptor is saved first, so a failure here leaves the collector descriptor
      // unsaved. The collector's CollectorID uses the type and version captured by
      // createCurrentState.
      fbec.saveTaskDesriptor(id, descr);
      if (collectorDescr != null)
        fbec.saveCollectorDescriptor(new CollectorID(connectorType,connectorVersion, id, "DefaultConnector"), collectorDescr);
    } catch (PersistenceException ex) {
      throw ex;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The first argument is the JVM ID and is removed from the context's own list, so the rest
   * passed on are BeanDescriptor objects. An empty list makes get(0) throw, which is reported as
   * an error response.
   */
  public synchronized void runAddMetrics(CommandContext ctx) {

    trace.log(TraceLevel.DEBUG, "In adding the JMX metrics");
    List args = ctx.getArguments();

    if (args == null) {
      sendErrorResponse(ctx, "AddMetrics requires a list argument", null);
      return;
    }

    try {
      String jvmid = (String) args.get(0);
      trace.log(TraceLevel.INFO, "jvmid is: " + jvmid);
      ServerID serverid = new ServerID(jvmid);
      args.remove(0);
      addMetrics0(serverid, args);

    } catch (Exception e) {
      sendErrorResponse(ctx, "" + e.toString(), null);
      return;
    }

    sendResponse(ctx, "Add successful", null);
  }

  /**
   * Asks the Collector for every MBean of the given JVM and adds the returned beans as new
   * metrics. A missing plugin throws to the caller. An empty result only logs a warning, and
   * errors while adding are printed by runAddMetrics instead of thrown.
   */
  public synchronized void runGetAllMetrics(String jvmID) throws Exception {

    trace.log(TraceLevel.DEBUG, "Running get all metrics for " + jvmID);
    final ArrayList mex_list = new ArrayList();

    MXPTopLevelPlugIn plugin;

    plugin = MXPTopLevelPlugIn.getInstance();

    if (plugin == null) {
      throw new Exception("Metrics plugin not initialized");
    }
    trace.log(TraceLevel.DEBUG, "OK MXPTopLevelPlugIn.getInstance");
    Object mec = plugin.createMetricsExplorerCommand("queryMBeanServer(1)", new MetricsExplorer.QueryMBeanServerListener() {

      public void receiveMBeanData(Object data) {
        mex_list.add(data);
      }// method receiveMBeanData
    });

    List results = Collector.getInstance().getAllMetrics(jvmID, mec);

    trace.log(TraceLevel.DEBUG, "Returning asynchronous call with " + results.size() + " metrics");

    if (results.size()==0) {
      trace.log(TraceLevel.WARNING, "No metrics found for jvm ["+jvmID+"]");
    }else{
      runAddMetrics(jvmID, results);
    }

  }

  /**
   * Same add cycle as the command form but with no response; any error, including a rethrown
   * persistence failure, is only printed.
   */
  public synchronized void runAddMetrics(String jvmId, List args) {

    try {
      ServerID serverid = new ServerID(jvmId);
      addMetrics0(serverid, args);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Both callers in this class are synchronized, so loading, editing and saving run under the
   * instance lock there.
   */
  public void addMetrics0(ServerID id, List args) {

    addMetricsToObjects(id, args);
    persist(id);

  }

  /**
   * For each BeanDescriptor in args, adds a measurement to its group and a matching metric
   * descriptor to the collector for every attribute not yet known. Nothing is saved here;
   * addMetrics0 calls persist afterwards.
   */
  public synchronized void addMetricsToObjects(ServerID id, List args) {
    // init objects
    createCurrentState(id);
    descr = (MutableTaskDescriptor) fbec.getTaskDescriptor(id);
    // Keyed by the connector type and version that createCurrentState read from the
    // DefaultConnector reference.
    collectorDescr = (MutableMetricsCollectorDescriptor) fbec.getCollectorDescriptor(new CollectorID(connectorType,
        connectorVersion, id, "DefaultConnector"));

    Object[] data = args.toArray();
    for (int i = 0; i < data.length; i++) {
      BeanDescriptor bd = (BeanDescriptor) data[i];
      List attribs = bd.getAttributeDescriptors();
      String groupName = bd.getGroupName();
      boolean newGroup = false;
      MutableGroupDescriptor gd;
      // Existing groups are reused by name and must be mutable for the cast. A new group is
      // attached to the task further down, and only when the bean has attributes.
      if (groupsTable.containsKey(groupName)) {
        trace.log(TraceLevel.DEBUG, "Found an existing group descriptor, name:" + groupName);
        gd = (MutableGroupDescriptor) groupsTable.get(groupName);
      } else {
        trace.log(TraceLevel.DEBUG, "Creating a new group descriptor, name:" + groupName);
        gd = new MutableGroupDescriptor();
        gd.setGroupName(groupName);
        groupsTable.put(groupName, gd);
        newGroup = true;
        trace.log(TraceLevel.DEBUG, "Created a new group descriptor");
      }

      trace.log(TraceLevel.DEBUG, "BeanDescriptor is: " + bd.toString());
      if (attribs != null) {
        Iterator iter = attribs.iterator();
        while (iter != null && iter.hasNext()) {
          BeanAttributeDescriptor bad = (BeanAttributeDescriptor) iter.next();
          trace.log(TraceLevel.DEBUG, "BeanAttributeDescriptor is: " + bad.toString());
          // Group 'Memory' and attribute 'Used' give 'Memory.Used', the same name a Metric:
          // setting matches in makeIncrementalChanges.
          String metricName = groupName + "." + bad.getAttributeName();
          // Only names present before this call are checked, and new names are not put in the
          // table. So re-adding a known bean adds nothing, while a name repeated within args is
          // added each time.
          if (!measurementsTable.containsKey(metricName)) {
            // create a measurement
            MutableMeasurementDescriptor mmd = new MutableMeasurementDescriptor();
            mmd.setCollectorName("DefaultConnector");
            // New measurements start disabled; a Metric:name=true setting turns one on.
            mmd.setEnabled(false);
            mmd.setMetricName(metricName);
            mmd.setDescription(bad.getDescription());
            mmd.setUnitType("Number");
            gd.addMeasurementDescriptor(mmd);
            // create the mutable objects
            MutableMetricDescriptor metricDescr = new MutableMetricDescriptor();
            MutableProperties props = metricDescr.getMutableProperties();
            metricDescr.setClassName((bad.getMetricClassType()).getClassName());
            trace.log(TraceLevel.DEBUG, "classname: "+bad.getMetricClassType().getClassName());
            metricDescr.setConnectorName("DefaultConnector");
            metricDescr.setMetricName(metricName);
            metricDescr.setSchemaName("fraction");
            metricDescr.setUnitType("Number");
            metricDescr.setDescription(bad.getDescription());

            // for each property add a parameter
            HashMap properties = bad.getProperties();
            Iterator it = properties.keySet().iterator();
            while (it != null && it.hasNext()) {
              String key = (String) it.next();
              String value = (String) properties.get(key);
              trace.log(TraceLevel.DEBUG, "key: " + key + " value: " + value);
              props.setString(key, value);

            }
            // Set after the bean properties, so this template replaces any script property the
            // bean supplied.
            if ((metricDescr.getClassName()).endsWith("BSHMetric")) {
              // BeanShell metrics get the script template
              props.setString("script", BSHCodeGenerator.getCode());
            }
            collectorDescr.addMetricDescriptor(metricDescr);

          }// end if measuerement already exists
        }// while iter of attribs

        // add group to descr
        if (newGroup) {
          // A new group is attached once, after all its measurements have been added.
          descr.addGroupDescriptor(gd);
        }

      } // if attribs != null

    } // for the global arraay of objects
  }

  /**
   * Runs one settings update from the command line: a JVM ID, then a settings string in the form
   * processSettings reads. Stand-alone configuration is initialized before the processor and its
   * file configuration are created. A wrong argument count prints usage and exits with status 1;
   * other errors are printed.
   */
  public static void main(String[] args) {
    try {
      if (args.length != 2) {
        usage();
        System.exit(1);
      }

      String jvmid = args[0];
      String props = args[1];
      ServerID serverID = new ServerID(jvmid);
      ConfigManager.initializeStandAloneConfiguration();
      MetricsCommandProcessor mpc = new MetricsCommandProcessor();
      mpc.processSettings(serverID, props);
    } catch (Throwable th) {
      th.printStackTrace();
    }

  }

  protected static void usage() {
    // Shows settings as '#'-separated Property:name=value pairs quoted as a single argument.
    System.out.println("updateMetricProps[.bat/sh] jvmId \"Property:name=value#Propert:name2=value2\"");
    System.out.println("Pay attention that the properties must be encapsulated in inverted commas");
  }
}
