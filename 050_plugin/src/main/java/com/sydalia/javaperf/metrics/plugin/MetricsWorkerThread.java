/*
 * Runs a daemon worker that, on each request, drives every configured collector, turns the
 * measurements of each configured group into an AppServerMetrics structure and hands it to a
 * MetricsListener. initialize builds the collectors and groups from this server's task descriptor,
 * and each cycle first rebuilds them when the descriptor or a collector reports a change. A caller
 * wakes the worker through the public collect(time, timeout, listener), which stores its arguments
 * under a shared lock and notifies it, and the private collect then runs on the worker thread. The
 * collecting flag drops requests that arrive during a cycle, and results finished past the
 * deadline are not sent.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;
import com.sydalia.javaperf.lib.aggregator.MetricData;
import com.sydalia.javaperf.lib.aggregator.MetricInfo;
import com.sydalia.javaperf.lib.aggregator.MetricInstance;
import com.sydalia.javaperf.lib.aggregator.MetricsGroup;
import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.MetricsListener;
import com.sydalia.javaperf.metrics.plugin.connector.Connector;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.EngineConfiguration;
import com.sydalia.javaperf.metrics.plugin.management.GroupDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.metrics.plugin.table.Row;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.I3CommonTime;
import com.sydalia.javaperf.util.SystemConfiguration;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>MetricsWorkerThread</code> class is a worker thread.
 * It aggregates the metrics from the collectors on the host where
 * the application server resides.  When the collection is completed
 * the metrics are copied into a class that is passed to the listener
 * in the collect method.  In this way the metrics worker thread collects
 * the results into a structure that the listener only needs to send
 * along its way.
 * 
 */
class MetricsWorkerThread extends Thread 
{
    /** Positions of the instance name and description in a row's primary key **/    
    private static final int INSTANCE_NAME_PK = 0;
    private static final int INSTANCE_DESCRIPTION_PK = 1;
    private static final String THREAD_NAME = "Precise-Metrics";    
    /**
     * Holds the group.metric hashes whose description has already been sent; initialize never
     * clears it, so each description goes out once for the life of this thread.
     */
    private Set metricHashesSet = new HashSet();
    /**
     * Column names looked up in result rows; the numerator column drives zero-value filtering in
     * collect.
     */
    static final String METRIC_DENOMINATOR_VALUE = "value_denom";
    static final String METRIC_NOMINATOR_VALUE = "value_num";
    /**
     * Bootstrap property that, when "true" (any case), makes collect skip rows whose numerator is
     * zero.
     */
    private static final String METRICS_FILTERING_ENABLED_PROPERTY = "indepth.j2ee.metrics.filtering.enabled";
    private boolean isFilteringEnabled = false;

    /** the engine **/
    private final EngineImpl engine;
    
    /** The identifier of the server **/
    private final ServerID serverID;

    /** The engine configuration **/
    private EngineConfiguration engineConfiguration;
    
    /** The task descriptor **/
    private MetricsWorkerThreadDescriptor taskDescriptor;
    
    /** The collectors handled by this class, keyed by collector name **/    
    private final Map collectors = new HashMap();
    
    /** The list of groups of measurements that are handled by this class **/    
    private final List groups = new LinkedList();
    
    /** The list of connectors that is handled by this class **/
    private final List connectors = new LinkedList();
    
    /** The instance of the trace class **/
    private static final Trace trace = Trace.getInstance(MetricsWorkerThread.class);
    
    /** The {@link MetricsListener} that will be notified **/
    private MetricsListener out;
    
    /** The lock **/
    private Object lock = new Object();
    
    /** The flag indicating whether thread is running **/    
    private boolean running;
    
    /** The flag indicating whether metrics are being collected **/    
    private boolean collecting;
    
    /** The flag indicating whether metrics collection is enabled **/    
    private boolean enabled;

    /** Use an access controller to run the metric thread. **/
    private static boolean useAccessController = true;

    /** The time we wait for the metrics to be transmitted back **/
    private final long TRANSMIT_TIME = 4000;
        
    /**
     * The constructor
     * 
     * @param engine  The {@link EngineImpl}
     * @param serverID The server identifier
     */
    MetricsWorkerThread(
        EngineImpl engine, 
        ServerID serverID) 
    {
        // Marked as a daemon so that an idle worker waiting on the lock does not keep the JVM from
        // exiting.
        super(THREAD_NAME);

        setDaemon(true);
        
        this.engine = engine;
        this.serverID = serverID;
    }

    /**
     * Initializes the internal state of this object
     * 
     * @param engineConfiguration  The updates engine configuration
     * @exception Exception  thrown in case of an error
     */
    void initialize(
        EngineConfiguration engineConfiguration) 
    throws Exception
    {
        trace.log(
            TraceLevel.DIAGNOSTIC,
            "enter");
        // Kept so reloadIfNecessary can call initialize again with the same configuration object.
        this.engineConfiguration = engineConfiguration;
        /*
         * Lookup my own task description.  
         */        
        taskDescriptor = 
            engineConfiguration.getTaskDescriptor(
                serverID);
                
        /*
         * Destroy all previously created collectors
         */        
        for(final Iterator collectorIterator = collectors.values().iterator();
            collectorIterator.hasNext();)
        {
            final Collector collector = 
                (Collector) collectorIterator.next();
        
            collector.destroy();
        }
        
        collectors.clear();
        groups.clear();
        connectors.clear();
        
        if(taskDescriptor != null) {            
            enabled = 
                taskDescriptor.isEnabled();
                            
            trace.log(
                TraceLevel.INFO,
                "metrics.collection.enabled",
                new Object[] { new Boolean(enabled) });
                        
            /*
             * Collect all the collectors.
             */
            for(final Iterator collectorReferenceIterator = 
                    taskDescriptor.getCollectorReferences().iterator();
                collectorReferenceIterator.hasNext();)
            {
                final MetricsWorkerThreadDescriptor.CollectorReference collectorReference =
                    (MetricsWorkerThreadDescriptor.CollectorReference) collectorReferenceIterator.next();
                
                // loadCollector returns null when no descriptor matches; such references are left
                // out of the map instead of failing the whole initialization.
                final Collector collector = 
                    loadCollector(collectorReference);
                
                if(collector != null) {
                    // Keyed by the reference's collector name, which is what findCollectorByName
                    // and Group lookups use; a duplicate name replaces the earlier collector.
                    collectors.put(
                        collectorReference.getCollectorName(), 
                        collector);
                }
            }               
                    
            /*
             * Initialize all the collectors
             */
            trace.log(
                TraceLevel.DIAGNOSTIC,
                this,
                "collectors.size",
                new Object[] { new Integer(collectors.size()) });
        
            // Collectors are initialized only after all have been loaded, so an exception from one
            // initialize leaves the rest of the map uninitialized and propagates to the caller.
            for(Iterator collectorIterator = collectors.values().iterator();
                collectorIterator.hasNext();)
            {
                Collector collector = (Collector) collectorIterator.next();
                            
                trace.log(
                    TraceLevel.DIAGNOSTIC,
                    this,
                    "collector.initialize",
                    new Object[] { collector });
        
                collector.initialize();
            }
            
            /*
             * Create all the groups.
             */
            for(Iterator groupIterator = 
                    taskDescriptor.getGroupDescriptors().iterator();
                groupIterator.hasNext();)
            {
                GroupDescriptor groupDescriptor = (GroupDescriptor) groupIterator.next();
                
                trace.log(
                    TraceLevel.DIAGNOSTIC,
                    this,
                    "group.add",
                    new Object[] { "name", groupDescriptor.getGroupName() });
                
                // Each group receives this thread, which gives it access to findCollectorByName
                // for resolving the collectors its measurements use.
                Group group = new Group(
                    this,
                    groupDescriptor);
                
                groups.add(group);
            }
            
            String jvmOptionForMetricsFilteringEnabled = BootstrapProperties.getInstance().getProperty(METRICS_FILTERING_ENABLED_PROPERTY);
            // Only the exact text "true", in any letter case, enables filtering; a missing
            // property or any other value takes the disabled branch.
            if (jvmOptionForMetricsFilteringEnabled != null && "true".equalsIgnoreCase(jvmOptionForMetricsFilteringEnabled)) {
                isFilteringEnabled = true;
                if(trace.isTraceLevelEnabled(
                    TraceLevel.DEBUG))
                {
                    trace.log(
                        TraceLevel.DEBUG,
                        "Metrics filtering is enabled.");
                }
            }
            else {
                if(trace.isTraceLevelEnabled(
                    TraceLevel.DEBUG))
                {
                    trace.log(
                        TraceLevel.DEBUG,
                        "Metrics filtering is disabled.");
                }
                
            }
        } else {
            // Without a task descriptor the maps stay empty and collect returns right after the
            // reload check.
            enabled = false;
        }
    }

    /**
     * Loads a collector from the descriptor
     * 
     * @param collectorReference  The collector reference
     * @return  an instance of the collector identified by the collector reference
     * @exception Exception  thrown in case of an error
     */
    private Collector loadCollector(
        MetricsWorkerThreadDescriptor.CollectorReference collectorReference)
    throws Exception
    {
        try {
            trace.log(
                TraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { 
                    "loadCollector(com.sydalia.javaperf.metrics.plugin.TaskDescriptor$CollectorReference)" ,
                    "collectorReference", collectorReference.getCollectorName() });
        
            trace.log(
                TraceLevel.DEBUG,
                "data",
                new Object[] { "engineConfiguration", engineConfiguration });
        
            // Type and version form the lookup key; the server-specific ID is tried first, then
            // the generic type and version pair.
            String collectorType = collectorReference.getCollectorType();
            
            String version = collectorReference.getCollectorVersion();
            
            MetricsCollectorDescriptor collectorDescriptor = null;
    
            if(collectorDescriptor == null) {
                // First lookup includes the server and collector name, so a descriptor bound to
                // this server wins over a generic one of the same type and version.
                collectorDescriptor = 
                    engineConfiguration.getCollectorDescriptor(
                        new CollectorID(
                            collectorType,
                            version,
                            serverID,
                            collectorReference.getCollectorName()));
            }
            
            // Falls back to a descriptor registered only by type and version.
            if(collectorDescriptor == null) {
                collectorDescriptor =
                    engineConfiguration.getCollectorDescriptor(
                        new CollectorID(
                            collectorType,
                            version));                
            }
        
            if(collectorDescriptor == null) {
                trace.log(
                    TraceLevel.DEBUG,
                    this,
                    "collector.descriptor.null",
                    new Object[] { 
                        "collectorType", 
                        "version", 
                        "serverID", 
                        collectorType, 
                        version, 
                        serverID });
            
                // A null return tells initialize to skip this reference.
                return null;
            } else {
                trace.log(
                    TraceLevel.DIAGNOSTIC,
                    this,
                    "collector.descriptor.home",
                    collectorDescriptor.getCollectorHome());
                
                // The collector is created but not initialized here; initialize does that once all
                // references have been loaded.
                return 
                    new Collector(
                        engine,
                        collectorReference,
                        collectorDescriptor);
            }
        }
        finally {
            trace.log(
                TraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { 
                    "loadCollector(com.sydalia.javaperf.metrics.plugin.TaskDescriptor$CollectorReference)" });
        }
    }
    
    /**
     * Returns null when no collector of that name was loaded.
     */
    Collector findCollectorByName(String collectorName) {
      return (Collector)collectors.get(collectorName);
    }

    /**
     * @see Thread#run()
     */
    public void run() {
        // The flag is read once when the thread starts, so a configuration change afterwards does
        // not alter how an already running worker executes.
        if (!useAccessController) {
            run0();
        } else {
            // doPrivileged runs run0 with the permissions of this code's protection domain rather
            // than those of the callers on the stack.
            PrivilegedAction action = new PrivilegedAction() {
                public Object run() {
                    run0();
                    return null;
                }
            };
            AccessController.doPrivileged(action);
        }
    }
   
    private void run0() {
        // collecting is reset so that the first request after start is accepted.
        running = true;
        collecting = false;
        // running is tested only after a wake-up and a full collect, so setRunning(false) takes
        // effect at the end of the next cycle.
        while(running) {
            try {
                synchronized(lock) {
                    // Blocks until the public collect calls notify on the same lock; each wake-up
                    // performs one collection.
                    lock.wait();
                }
            
                trace.log(
                    TraceLevel.VERBOSE,
                    this,
                    "collect");
            
                collect();
            }
            catch(Throwable t) {
                // Any Throwable, including a failed reload, is logged and the loop goes back to
                // waiting, so one bad cycle does not end the thread.
                trace.log(
                    TraceLevel.WARNING,
                    this,
                    "unexpected",
                    t);
            }
        }
    }
    
    /**
     * Request start time and allowed duration in millis, set by the public collect and read by the
     * private one to decide whether results are too late.
     */
    private long time;
    private int timeout;
    
    /**
     * Instruct the thread to collect
     * 
     * @param timeout  Timeout in millis
     * @param out  The listener that is notified when the collection has occurred
     */
    public void collect(
        long time,
        int timeout,
        MetricsListener out) {
        // A request made while a cycle is running is dropped and only logged at diagnostic level,
        // so intervals shorter than a cycle lose requests.
        if(!collecting) {
            synchronized(lock) {
                // Arguments are written while holding the lock the worker waits on, so the worker
                // sees them once notify wakes it.
                this.time = time; 
                this.timeout = timeout;
                this.out = out;
                
                if(trace.isTraceLevelEnabled(
                    TraceLevel.VERBOSE)) 
                {
                    trace.log(
                        TraceLevel.VERBOSE,
                        "notify",
                        new Object[] { lock });
                }
            
                // Wakes the single worker thread blocked in run0.
                lock.notify();
            }
        } else {
            if(trace.isTraceLevelEnabled(
                TraceLevel.DIAGNOSTIC)) {
                    trace.log(
                        TraceLevel.DIAGNOSTIC,
                        "Alreadying collecting metrics, this may indicate the aggregation interval is too short....");
            }
        }
    }
    
    /**
     * collects the metrics
     * 
     * @exception CollectorException  Thrown in case of an error 
     */
    private void collect()
    throws CollectorException
    {
        // Set before the reload so a request that arrives during initialize is also rejected; the
        // finally below clears it, also when the reload fails.
        collecting = true;
        
        try {
            // Reload runs before the enabled check because initialize is what sets enabled from
            // the task descriptor.
            reloadIfNecessary();
        
            if(!enabled) {
                return;
            }
        
            // Every collector runs before any group is read, so measurements see results from the
            // same pass.
            for(Iterator collectorIterator = collectors.values().iterator();
                collectorIterator.hasNext();)
            {
                Collector collector = (Collector) collectorIterator.next();
        
                collector.run();
            }
            
            long endCollecting = 
                I3CommonTime.getTime();
            
            // Deadline is request time plus timeout plus a 4000 ms transmit allowance; with time
            // 10000 and timeout 5000, results finished after 19000 are discarded, nothing is sent,
            // and collectors are not rolled.
            if(endCollecting > (time + timeout + TRANSMIT_TIME)) {
                trace.log(
                    TraceLevel.WARNING,
                    "app.svr.metrics.timeout",
                    new Object[] { 
                        "time in millis", 
                        new Long(endCollecting - time)
                    });
                
                return;
            }
            
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) 
            {
                if (isFilteringEnabled) {
                    trace.log(
                        TraceLevel.DEBUG,
                        "Metrics will be filtered");
                }
                else {
                    trace.log(
                        TraceLevel.DEBUG,
                        "Metrics will NOT be filtered");
                }
            }
            
            // A fresh structure is built on each cycle and handed to the listener as is.
            AppServerMetrics appServerMetrics = new AppServerMetrics();
        
                
            for(Iterator groupIterator = groups.iterator();
                groupIterator.hasNext();)
            {
                Group group = (Group) groupIterator.next();
                    
                MetricsGroup metricsGroup =
                    new MetricsGroup(
                        group.getGroupName());
                
                appServerMetrics.getGroups().add(
                    metricsGroup);
                    
                for(Iterator measurementIterator = 
                        group.getMeasurements().iterator();
                    measurementIterator.hasNext();)
                {
                    Measurement measurement = (Measurement) measurementIterator.next();
                    
                    final String metricName = measurement.getMetricName();
                    String metricDescription = null;
                    
                    // Description is attached only on the first appearance of a group.metric pair;
                    // later cycles send a null description with the same name.
                    String metricHash = getMetricHash(group.getGroupName(), metricName);
                    if (metricHashesSet.contains(metricHash) == false) {
                        metricHashesSet.add(metricHash);
                        metricDescription = measurement.getMeasurementDescriptor().getDescription();
                    }
                    
                    // One MetricInfo per measurement is added even when the measurement has no
                    // results table.
                    MetricInfo info = new MetricInfo(metricName, metricDescription);
                    metricsGroup.getMetricsInfo().add(info);
                    
                    final Table resultsTable =
                        measurement.getResultsTable();
                    
                    // A measurement without a results table contributes its MetricInfo but no
                    // instances or values.
                    if(resultsTable == null) {
                        continue;
                    }
                    
                    for(Iterator resultIterator = resultsTable.iterator();
                        resultIterator.hasNext();)
                    {
                        Row row = (Row) resultIterator.next();

                        if (isFilteringEnabled) {
                            // A numerator that parses to zero skips the row; a value that does not
                            // parse as a double keeps the row, since the exception is ignored.
                            Object nominatorValue = row.getObject(METRIC_NOMINATOR_VALUE);
                            try {
                                double value = Double.parseDouble(nominatorValue.toString());
                                if (value == (double)0) {
                                    if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                                        trace.log(
                                            TraceLevel.VERBOSE,
                                            "Skipping zero valued metric");
                                    }
                                    continue;
                                }
                            }
                            catch (NumberFormatException nfe) {  
                            }
                        }
                        
                        // Key position 0 is the instance name and position 1 its description, both
                        // turned into strings for the MetricInstance.
                        Object[] pk = row.getKey();
                                
                        // Instances are shared across the measurements of one group, so several
                        // metrics for the same instance name collect under one MetricInstance.
                        MetricInstance mi = (MetricInstance)metricsGroup.getInstances().get(pk[INSTANCE_NAME_PK]);
                        if (mi == null) {
                            // Column 0 of the table names the instance column and supplies the
                            // instance type label.
                            mi = new MetricInstance(resultsTable.getColumnName(0), pk[INSTANCE_NAME_PK].toString(), pk[INSTANCE_DESCRIPTION_PK].toString());
                            metricsGroup.getInstances().put(mi.getName(), mi);
                        }

                        MetricData md = new MetricData(info);
                        
                        mi.getMetrics().add(md);

                        // Columns from index 1 on are copied by name; with columns instance,
                        // value_num and value_denom, the data holds value_num and value_denom.
                        for (int i = 1; i < resultsTable.getColumnCount(); i += 1) {
                            md.getValues().put(resultsTable.getColumnName(i), row.getObject(i));
                        }
                    }        
                }
            }
            
            // The listener is called on the worker thread; if it throws, the exception reaches
            // run0 and collectors are not rolled for this cycle.
            out.metricsEvent(
                appServerMetrics);
            
            trace.log(
                TraceLevel.INFO,
                "app.svr.metrics.sent",
                new Object[] { 
                    "time in millis", 
                    new Long(endCollecting - time)
                });

            /*
             * Roll the metrics
             */        
            for(Iterator collectorIterator = collectors.values().iterator();
                collectorIterator.hasNext();)
            {
                Collector collector = (Collector) collectorIterator.next();
        
                // Rolling happens only after a successful send, so a discarded or failed cycle
                // keeps the previous values in place.
                collector.rollCurrentToPrevious();
            }        
        }
        finally {
            // Cleared in finally so an exception or early return does not leave later requests
            // permanently rejected.
            collecting = false;
        }
    }
    
   /**
     * Returns hashed metric name
     * 
     * @return  the hash value
     */
    private String getMetricHash(String metricGroupName, String metricName) {
      // Joins group and metric names with a dot, for example group JDBC and metric conn give
      // "JDBC.conn", and returns its hash as decimal text.
      StringBuffer hashSbf = new StringBuffer(metricGroupName).append(".").append(metricName);
      return Long.toString(ConsistentHashValue.getHashValue(hashSbf.toString()));
    }
    
    /**
     * reloads the collector definition if necessary
     */
    private void reloadIfNecessary() 
    throws CollectorException 
    {
        // A changed task descriptor forces a reload without asking the collectors.
        boolean reload = taskDescriptor != null && taskDescriptor.isChanged();
        
        trace.log(
            TraceLevel.VERBOSE,
            "reload",
            new Object[] { new Boolean(reload) });
                                
        // Stops asking collectors as soon as one reports a change, so the remaining collectors'
        // reload methods are not called in that cycle.
        for(Iterator collectorIterator = collectors.values().iterator();
            !reload && collectorIterator.hasNext();) 
        {
            Collector collector = (Collector) collectorIterator.next();
                            
            reload = collector.reload();
        }
         
        if(reload) {
            try {
                trace.log(
                    TraceLevel.VERBOSE,
                    this,
                    "reload.metrics.config");
                            
                // A reload runs the full initialize, destroying and recreating every collector and
                // group rather than only the changed one.
                initialize(
                    engineConfiguration);
            }
            catch(Throwable cause) {
                // Any failure, including an Error, is wrapped in CollectorException and propagates
                // out of the private collect.
                throw 
                    new CollectorException(
                        "unexpected", cause);
            }
        }
    }
    
    /**
     * evaluates the query against the connector mbean servers
     */
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
        // A failure in one connector is logged and ends the loop, so collectors after it are not
        // queried.
        try {
            trace.log( TraceLevel.DEBUG, "enter", new Object[] { "evaluate" } );
            
          for (Iterator collectorIterator=collectors.values().iterator(); collectorIterator.hasNext(); ) {
            final Collector collector = (Collector)collectorIterator.next();
            // Only the connector named DefaultConnector is queried; collectors without one are
            // skipped.
            final Connector connector = collector.findConnectorByName("DefaultConnector");
            if (connector != null) {
              trace.log(
                  TraceLevel.DIAGNOSTIC,
                  "collector.name",
                  new Object[] { connector.getConnectorDescriptor().getConnectorName() });
              connector.evaluate(evalString, listener);  
            }
          }
        } catch (Throwable t) {
            trace.log( TraceLevel.ERROR, "evaluate.unexpected", t );
        }
    }       
    
    /**
     * @return the running
     */
    public boolean isRunning() {
        // Not synchronized; the value is set by run0 and setRunning.
        return running;
    }

    /**
     * @param running the running to set
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Reads the access controller setting from the system configuration.
     */
    private static void configurationChanged() {
        // Reads the flag with a default of true when the setting is absent; on any error the
        // previous value is kept and the error logged.
        try {
            SystemConfiguration systemConfiguration =
                SystemConfiguration.getInstance();
        
            useAccessController =
                systemConfiguration.getBoolean(
                    "indepth.j2ee.metrics.security.useAccessController",
                    true);
        }
        catch(Throwable unexpected) {
            trace.log(
                TraceLevel.ERROR,
                "unexpected",
                unexpected);
        }
    }

    static 
    {
        // Registers the listener before the first read, so later configuration changes update
        // useAccessController for threads started afterwards.
        SystemConfiguration systemConfiguration =
            SystemConfiguration.getInstance();
        
        systemConfiguration.addConfigurationListener(
            new ConfigurationListener() {    
                public void configurationChanged(Configuration configuration) {
                    MetricsWorkerThread.configurationChanged();    
                }
            });
        
        // Sets the initial flag value when the class is loaded.
        configurationChanged();
    }    
}
