/*
 * Runs a daemon thread that, on request, pulls metrics from the configured collectors and hands
 * one AppServerMetrics snapshot to a MetricsListener. initialize builds the collectors and groups
 * from the engine configuration. The public collect stores the request's start time, timeout and
 * listener under a shared lock and wakes the thread, whose loop then runs the private collect.
 * That step reloads the configuration if it changed and runs every collector. If the work finished
 * before the deadline, it turns each group's measurement tables into metric groups, instances and
 * values and sends them. A request that arrives while a collection is still running is dropped,
 * not queued.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;
import com.sydalia.javaperf.lib.aggregator.MetricData;
import com.sydalia.javaperf.lib.aggregator.MetricInfo;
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
 * This class is a worker thread that gathers metrics and sends them to the metrics listener.
 *
 */
class MetricsWorkerThread extends Thread {

	/**
	 * Positions within a row's primary key: the instance name is at 0 and its description at 1,
	 * both used when a MetricInstance is built.
	 */
	private static final int INSTANCE_NAME_PK = 0;
	private static final int INSTANCE_DESCRIPTION_PK = 1;
	private static final String THREAD_NAME = "Precise-Metrics";

	/**
	 * Hashes of group.metric pairs whose description was already sent; initialize never clears
	 * this set, so a configuration reload does not make descriptions be sent again.
	 */
	private Set metricHashesSet = new HashSet();
	final static String METRIC_DENOMINATOR_VALUE = "value_denom";
	/**
	 * Row column read when filtering is on; its value decides whether a row is dropped.
	 */
	final static String METRIC_NOMINATOR_VALUE = "value_num";
	private static final String METRICS_FILTERING_ENABLED_PROPERTY = "indepth.j2ee.metrics.filtering.enabled";
	/**
	 * Set only from the bootstrap property inside initialize; when true, rows whose numerator
	 * parses to zero are left out of the snapshot.
	 */
	private boolean isFilteringEnabled = false;


	/**
	 * Only stores the engine and server; no collectors exist until initialize is called, and the
	 * thread must be started before requests are served.
	 */
	MetricsWorkerThread(
		EngineImpl engine,
		ServerID serverID) {
		super(THREAD_NAME);											
		setDaemon(true);			// These must not prevent the JVM from exiting.
		this.engine = engine;
		this.serverID = serverID;
	}

	/**
	 * Also called by reloadIfNecessary, so it first tears down the current collectors and empties
	 * the maps and lists before rebuilding them. With no task descriptor for this server,
	 * collection is disabled and everything stays empty.
	 */
	void initialize(EngineConfiguration engineConfiguration)
		throws Exception {
		trace.log(TraceLevel.DIAGNOSTIC, "enter");
		this.engineConfiguration = engineConfiguration;
		taskDescriptor = engineConfiguration.getTaskDescriptor(serverID);

		// Each old collector is destroyed before the map is cleared, since after clear() nothing
		// here refers to them any more.
		for (Iterator icollector = collectors.values().iterator();
			 icollector.hasNext();) {
			Collector collector = (Collector) icollector.next();
			collector.destroy();
		}
		collectors.clear();
		groups.clear();
		connectors.clear();

		if (taskDescriptor != null) {
			enabled = taskDescriptor.isEnabled();
			trace.log(TraceLevel.INFO, "metrics.collection.enabled",
					new Object[] {new Boolean(enabled)});

			for (Iterator icollectorReference = taskDescriptor.getCollectorReferences().iterator();
				 icollectorReference.hasNext();) {
				MetricsWorkerThreadDescriptor.CollectorReference collectorReference =
					(MetricsWorkerThreadDescriptor.CollectorReference) icollectorReference.next();
				// A reference whose descriptor can't be found yields null and is skipped, so the
				// map may hold fewer collectors than the descriptor lists.
				Collector collector = loadCollector(collectorReference);
				if (collector != null) {
					collectors.put(collectorReference.getCollectorName(), collector);
				}
			}
			trace.log(TraceLevel.DIAGNOSTIC, this, "collectors.size",
					new Object[] {new Integer(collectors.size())});

			// All collectors are loaded before any is initialized, and groups are created only
			// after every collector is initialized.
			for (Iterator icollector = collectors.values().iterator();
				 icollector.hasNext();) {
				Collector collector = (Collector) icollector.next();
				trace.log(TraceLevel.DIAGNOSTIC, this, "collector.initialize",
						new Object[] {collector});
				collector.initialize();
			}

			for (Iterator igroup = taskDescriptor.getGroupDescriptors().iterator();
				 igroup.hasNext();) {
				GroupDescriptor groupDescriptor = (GroupDescriptor) igroup.next();
				trace.log(TraceLevel.DIAGNOSTIC, this, "group.add",
						new Object[] {"name", groupDescriptor.getGroupName()});
				Group group = new Group(this, groupDescriptor);
				groups.add(group);
			}

			// Only the text "true", in any letter case, turns filtering on; any other value or an
			// absent property takes the else branch, which only logs.
			String jvmOptionForMetricsFilteringEnabled = BootstrapProperties.getInstance().getProperty(METRICS_FILTERING_ENABLED_PROPERTY);
   			if (jvmOptionForMetricsFilteringEnabled != null && "true".equalsIgnoreCase(jvmOptionForMetricsFilteringEnabled)) {
   				isFilteringEnabled=true;
   				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
           				trace.log(TraceLevel.DEBUG, "Metrics filtering is enabled.");
			}else {
   				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
           				trace.log(TraceLevel.DEBUG, "Metrics filtering is disabled.");
			}
		} else {
			enabled = false;
		}
	}

	/**
	 * Looks up the descriptor first under the ID specific to this server and collector name, then
	 * under the generic type-and-version ID, and returns null when neither exists. The finally
	 * block logs the exit on every path, including null returns and exceptions.
	 */
	private Collector loadCollector(MetricsWorkerThreadDescriptor.CollectorReference collectorReference)
		throws Exception {
		try {
			trace.log(TraceLevel.DIAGNOSTIC, "enter", new Object[] {
				"loadCollector(com.sydalia.javaperf.metrics.plugin.TaskDescriptor$CollectorReference)",
				"collectorReference",
				collectorReference.getCollectorName()});
			trace.log(TraceLevel.DEBUG, "data",
				new Object[] {"engineConfiguration", engineConfiguration});
			String collectorType = collectorReference.getCollectorType();
			String version = collectorReference.getCollectorVersion();
			MetricsCollectorDescriptor collectorDescriptor = null;
			if (collectorDescriptor == null) {
				collectorDescriptor = engineConfiguration.getCollectorDescriptor(
					new CollectorID(collectorType, version, serverID,
						collectorReference.getCollectorName()));
			}
			// Fallback lookup: a descriptor that is not tied to a server or collector name.
			if (collectorDescriptor == null) {
				collectorDescriptor = engineConfiguration.getCollectorDescriptor(
					new CollectorID(collectorType, version));
			}
			if (collectorDescriptor == null) {
				trace.log(TraceLevel.DEBUG, this, "collector.descriptor.null",
					new Object[] {"collectorType", "version", "serverID",
						collectorType, version, serverID});
				return null;
			}
			trace.log(TraceLevel.DIAGNOSTIC, this, "collector.descriptor.home",
				collectorDescriptor.getCollectorHome());
			return new Collector(engine, collectorReference, collectorDescriptor);
		} finally {
			trace.log(TraceLevel.DIAGNOSTIC, "leave", new Object[] {
				"loadCollector(com.sydalia.javaperf.metrics.plugin.TaskDescriptor$CollectorReference)"});
		}
	}

	/**
	 * Returns null when no collector was loaded under that name.
	 */
	Collector findCollectorByName(String collectorName) {
		return (Collector) collectors.get(collectorName);
	}

	/**
	 * When useAccessController is set, the loop runs inside AccessController.doPrivileged, so
	 * permission checks made during collection stop at this frame. The flag is read once when the
	 * thread starts.
	 */
	public void run() {
		if (!useAccessController) {
			run0();
		} else {
			AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						run0();
						return null;
					}
				}
			);
		}
	}
	
	/**
	 * Blocks on lock until the public collect notifies, then runs one collection. Any Throwable is
	 * logged and the loop returns to waiting, so one failing collection does not end the thread.
	 * Clearing running stops the loop only after the next wake-up, since the check follows
	 * collect.
	 */
	private void run0() {
		running = true;
		collecting = false;
		while (running) {
			try {
				synchronized (lock) {
					lock.wait();
				}
				trace.log(TraceLevel.VERBOSE, this, "collect");
				collect();
			} catch (Throwable unexpected) {
				trace.log(TraceLevel.WARNING, this, "unexpected", unexpected);
			}
		}
	}
	
	/**
	 * time must come from the same clock as I3CommonTime.getTime, because the deadline compares
	 * the two. The fields are written inside the lock, which the worker reacquires when wait
	 * returns, so it reads these values.
	 */
	public void collect(long time, int timeout, MetricsListener out) {
		if (!collecting) {
			synchronized (lock) {
				this.time = time;
				this.timeout = timeout;
				this.out = out;
				if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
					trace.log(TraceLevel.VERBOSE, "notify", new Object[] {lock});
				lock.notify();
			}
		} else {
			/* A collection is still in progress, so this request is skipped.
			 * This happens when the collection interval is too short.
			 */	
			if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
				trace.log(TraceLevel.DIAGNOSTIC, "Alreadying collecting metrics, this may indicate the aggregation interval is too short....");
		}
	}

	/**
	 * A disabled worker still sends an empty AppServerMetrics, so the listener gets an event for
	 * each collection that runs. Exceptions from reloading or from collectors propagate to run0,
	 * which logs them.
	 */
	private void collect()
		throws CollectorException {
		// collecting stays set for the whole run and is cleared in finally, even on exceptions, so
		// later requests are not refused forever.
		collecting = true;
		AppServerMetrics appServerMetrics = new AppServerMetrics();
		try {
			reloadIfNecessary();
			if (!enabled) {
				out.metricsEvent(appServerMetrics);
			} else {
				for (Iterator icollector = collectors.values().iterator();
					 icollector.hasNext();) {
					Collector collector = (Collector) icollector.next();
					collector.run();
				}
				long endCollecting = I3CommonTime.getTime();
				// Results are sent only if collection ended within the timeout plus TRANSMIT_TIME.
				// Example: time 10000 and timeout 5000 give a deadline of 19000 ms; ending at
				// 19500 logs a timeout warning, sends nothing and leaves the collectors' values
				// unrolled.
				if (endCollecting <= time + timeout + TRANSMIT_TIME) {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    	if (isFilteringEnabled)
                    		trace.log(TraceLevel.DEBUG, "Metrics will be filtered");
                    	else 
                    		trace.log(TraceLevel.DEBUG, "Metrics will NOT be filtered");
                    }
					for (Iterator igroup = groups.iterator();
						 igroup.hasNext();) {
						Group group = (Group) igroup.next();
						MetricsGroup metricsGroup =
							new MetricsGroup(group.getGroupName());
						// Each group becomes one MetricsGroup, even when its measurements yield no
						// rows.
						appServerMetrics.getGroups().add(metricsGroup);
						for (Iterator imeasurement = group.getMeasurements().iterator();
							 imeasurement.hasNext();) {
							Measurement measurement =
								(Measurement) imeasurement.next();
							String metricName = measurement.getMetricName();
							String metricDescription = null;

						    // Compute the metric hash to determine whether to
							// send the metric description or not.
							String metricHash = getMetricHash(group.getGroupName(),
							    metricName);
							// The description goes out only the first time a group.metric hash is
							// seen; later snapshots carry null.
							if (!metricHashesSet.contains(metricHash)) {
								metricHashesSet.add(metricHash);
								metricDescription = measurement.getMeasurementDescriptor().getDescription();
							}
							// The MetricInfo is registered before the results table is checked, so
							// a metric is listed even when it has no table.
							MetricInfo info = new MetricInfo(metricName, metricDescription);
							metricsGroup.getMetricsInfo().add(info);
							
							Table resultsTable = measurement.getResultsTable();
							if (resultsTable == null)
								continue;
							for (Iterator iresult = resultsTable.iterator();
								 iresult.hasNext();) {
								Row row = (Row) iresult.next();

								// Example: a numerator of "0" or "0.0" parses to 0 and drops the
								// row; "12" or non-numeric text keeps it.
								if (isFilteringEnabled) {
        								Object nominatorValue = row.getObject(METRIC_NOMINATOR_VALUE);
        								try {
        									// A null numerator value is treated like a
        									// non-numeric value and is still reported.
        									double value = Double.parseDouble(String.valueOf(nominatorValue));
        									if (value == 0) {
        										if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
        											trace.log(TraceLevel.VERBOSE, "Skipping zero valued metric");
        										continue; //Ignore the value if it is zero
        									}
        								} catch (NumberFormatException nfe) {
        									//ignore the exception and continue with the metrics
        								}
								}
 								
								// Instances are looked up by the name in pk[0], so rows from
								// several measurements with the same instance name add their data
								// to one MetricInstance, whose type name is the table's column 0
								// name.
								Object[] pk = row.getKey();

								// Build the metric instances
								com.sydalia.javaperf.lib.aggregator.MetricInstance
									mi =
									(com.sydalia.javaperf.lib.aggregator.
									 MetricInstance)
									metricsGroup.getInstances().get(pk[ INSTANCE_NAME_PK]);
								if (mi == null) {
									mi = new com.sydalia.javaperf.lib.
										aggregator.
										MetricInstance(resultsTable.getColumnName(0),
											pk[INSTANCE_NAME_PK].
											toString(),
											pk[INSTANCE_DESCRIPTION_PK].
											toString());
									metricsGroup.getInstances().put(mi.getName(), mi);
								}

								MetricData md = new MetricData(info);
								mi.getMetrics().add(md);

								// Column 0 holds the key, so values start at column 1, each stored
								// under its column name.
								for (int i = 1;
									 i < resultsTable.getColumnCount();
									 ++i) {
									md.getValues().put(resultsTable.getColumnName(i),
										row.getObject(i));
								}

							}
						}
					}
					out.metricsEvent(appServerMetrics);
					trace.log(TraceLevel.INFO, "app.svr.metrics.sent",
						new Object[] {"time in millis", new Long(endCollecting - time)});
					// Rolling happens only after a successful send; a timed-out run leaves the
					// collectors' current and previous values as they were.
					for (Iterator icollector = collectors.values().iterator();
						 icollector.hasNext();) {
						Collector collector = (Collector) icollector.next();
						collector.rollCurrentToPrevious();
					}
				} else {
					trace.log(TraceLevel.WARNING, "app.svr.metrics.timeout",
						new Object[] {"time in millis", new Long(endCollecting - time)});
				}
			}
		} finally {
			collecting = false;
		}
	}
	 
	/**
	 * Returns the hash value for a metric. The hash value is based on the
	 * combination of metricGroupName and metricName.
	 */
	private String getMetricHash(String metricGroupName, String metricName) {
		// Example: group "JVM" and metric "HeapUsed" hash the text "JVM.HeapUsed", and the long
		// result is returned as a decimal string.
		StringBuffer hashSbf = new StringBuffer(metricGroupName).append(".")
				.append(metricName);
		return Long.toString(ConsistentHashValue.getHashValue(hashSbf
				.toString()));
	}

	/**
	 * Reloads when the descriptor reports a change or any collector's reload returns true; the
	 * loop stops at the first true, so later collectors' reload is not called on that pass.
	 * Failures from initialize are wrapped in CollectorException, which ends this collection.
	 */
	private void reloadIfNecessary()
		throws CollectorException {
		boolean reload = taskDescriptor != null && taskDescriptor.isChanged();
		trace.log(TraceLevel.VERBOSE, "reload", new Object[] {new Boolean(reload)});
		for (Iterator icollector = collectors.values().iterator();
			 !reload && icollector.hasNext();) {
			Collector collector = (Collector) icollector.next();
			reload |= collector.reload();
		}
		if (reload) {
			try {
				trace.log(TraceLevel.VERBOSE, this, "reload.metrics.config");
				initialize(engineConfiguration);
			} catch (Throwable cause) {
				throw new CollectorException("unexpected", cause);
			}
		}
	}

    /**
     * Forwards the expression to each collector's connector named DefaultConnector; collectors
     * without one are skipped. Any Throwable is logged, not thrown, so the listener may get
     * results from only some collectors.
     */
    public void evaluate(String evalString,
		MetricsExplorer.QueryMBeanServerListener listener) {
		try {
			trace.log(TraceLevel.DEBUG, "enter", new Object[] {"evaluate"});
			for (Iterator icollector = collectors.values().iterator();
				 icollector.hasNext();) {
				Collector collector = (Collector) icollector.next();
				Connector connector =
					collector.findConnectorByName("DefaultConnector");	// $NON-NLS$
				if (connector != null) {
					trace.log(TraceLevel.DIAGNOSTIC, "collector.name",
						new Object[] {
							connector.getConnectorDescriptor().getConnectorName()});
					connector.evaluate(evalString, listener);
				}
			}
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "evaluate.unexpected", unexpected);
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Re-reads the flag with true as default; on failure the error is logged and the previous
	 * value is kept.
	 */
	private static void configurationChanged() {
		try {
			SystemConfiguration systemConfiguration =
				SystemConfiguration.getInstance();
			useAccessController =
				systemConfiguration.getBoolean("indepth.j2ee.metrics.security.useAccessController", true);
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
		}
	}

	/*
	 * class$ methods
	 */
	static Class classForName(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException cnfe) {
				throw (NoClassDefFoundError)
					new NoClassDefFoundError().initCause(cnfe);
			}
		} catch(Throwable t) {throw rethrow0(t);}
	}
	/**
	 * The unchecked cast to T lets any Throwable, checked ones included, be thrown without a
	 * throws clause; it never returns, and the return type only lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException rethrow0(Throwable t)
		throws T { throw (T) t; }


	private final EngineImpl engine;
	private final ServerID serverID;
	private EngineConfiguration engineConfiguration;
	private MetricsWorkerThreadDescriptor taskDescriptor;
	private final Map collectors = new HashMap();
	private final List groups = new LinkedList();
	private final List connectors = new LinkedList();
	/**
	 * Caches the Class object in metricsWorkerThreadClass on first use; static initializers run in
	 * textual order, so this is set before the static block calls configurationChanged, which logs
	 * through it.
	 */
	private static final Trace trace =
		Trace.getInstance(MetricsWorkerThread.metricsWorkerThreadClass != null ? MetricsWorkerThread.metricsWorkerThreadClass :
			(MetricsWorkerThread.metricsWorkerThreadClass = classForName("com.sydalia.javaperf.metrics.plugin.MetricsWorkerThread")));	// $NON-NLS$
	/**
	 * time, timeout and out are written by the public collect under lock and read by the worker
	 * for the next collection.
	 */
	private long time;
	private int timeout;
	private MetricsListener out;
	/**
	 * Single monitor for both the wait in run0 and the notify in collect.
	 */
	private Object lock = new Object();
	private boolean running;
	/**
	 * True while the private collect runs; the public collect checks it to drop overlapping
	 * requests.
	 */
	private boolean collecting;
	private boolean enabled;
	/**
	 * Grace period in milliseconds added to the request timeout before results are considered too
	 * late.
	 */
	private final long TRANSMIT_TIME = 4000L;
	/**
	 * The default true is overwritten right away by the static block's configurationChanged call,
	 * which runs after this initializer.
	 */
	private static boolean useAccessController = true;


	/*
	 * class$ fields
	 */
	static Class metricsWorkerThreadClass;

	static {
		SystemConfiguration systemConfiguration =
			SystemConfiguration.getInstance();
		systemConfiguration.addConfigurationListener(
			new ConfigurationListener() {
				public void configurationChanged(Configuration configuration) {
					MetricsWorkerThread.configurationChanged();
				}
			}
		);
		configurationChanged();
	}
}
