/*
 * Process-wide manager for the loader side of alerts, created once per process. Its first creation
 * builds a ReporterManager from registry settings and starts a ReleaseMetricsScheduler thread. It
 * also keeps a cache of Metric instances keyed by metric id and entity id.
 * getMetricFromMetricsList fills that cache lazily, and resetMetricSettings empties it.
 * freeUnSampledMetrics runs from the scheduler and walks the cache, firing a green alert for each
 * alerted metric that has gone unsampled for its release period. sendMetricToFocal hands XML to
 * the shared reporter.
 */
package com.sydalia.pulse.pushMetrics.loader;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQConfig;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.msr.MSRManager;
import com.sydalia.pulse.pulsepoint.reporter.IllegalReporterOperationException;
import com.sydalia.pulse.pulsepoint.reporter.ReporterConfig;
import com.sydalia.pulse.pulsepoint.reporter.ReporterManager;
import com.sydalia.pulse.pulsepoint.reporter.ReporterServices;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.IllegalProductOperationException;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductConfig;
import com.sydalia.pulse.pushMetrics.Metric;
import com.sydalia.pulse.pushMetrics.StsAlertsLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.I3Time;

import java.util.Hashtable;
import java.util.Iterator;

public class PullAlertsManager {
	
	/** single pull alerts manager instance */
	private static PullAlertsManager m_singlePullAlertsManager = null;
	
	/**
	 * Static, yet assigned in the constructor, so it stays null until the first
	 * getPullAlertsManager call finishes construction; sendMetricToFocal relies on it.
	 */
	private static ReporterServices m_reporterManager;
	
	/**
	 * Thread started by the constructor; stopWork ends its loop.
	 */
	private ReleaseMetricsScheduler m_releaseMetricsScheduler;
	
	/**
	 * Prefix for every reporter setting read below; each setting appends its own key name to it.
	 */
	private static final String REPORTER_PARAMS_REGISTRY_PATH_FOR_STS = "registry/products/alerts/pulsefocal/";
	
	/** <metric id + entity id, Instance(Metric)> */
	private Hashtable<String, Metric> metricInstanceTab = new Hashtable<String, Metric>();
	/**
	 * Lock object shared by singleton creation, resetMetricSettings and the lazy insert in
	 * getMetricFromMetricsList.
	 */
	private static Class m_lockClass;
	
	/**
	 * Return single instance of *PullAlertsManager*
	 * 
	 * @return The single instance (PullAlertsManager)
	 * @throws PssInternalException 
	 */
	public static PullAlertsManager getPullAlertsManager() throws PssInternalException {
		// Once the instance exists it is returned without taking the lock.
		if (m_singlePullAlertsManager != null) {
			return m_singlePullAlertsManager;
		} else {
			
		    Class CL = m_lockClass;
		    
			if (CL == null) {
				// The component type of a PullAlertsManager array is PullAlertsManager.class, so
				// every path that fills this field locks the same class object.
				CL =(new PullAlertsManager [0]).getClass().getComponentType();
				m_lockClass=CL;
			}
			synchronized (CL) {
				// Checked again under the lock, so two threads that both saw null create only one
				// instance and start only one scheduler thread.
				if (m_singlePullAlertsManager == null) {
					m_singlePullAlertsManager = new PullAlertsManager();
				}

				return m_singlePullAlertsManager;
			}
		}
	}
	
	/**
	 * Constructor.
	 * @throws PssInternalException 
	 */
	private PullAlertsManager() throws PssInternalException {
		//init reporter.
		m_reporterManager = initSamplerManager();

		// The installation id is set before the scheduler starts.
		Util.setPointInstallationIdSTS();
		// initialize the Scheduler that will run on the un-released alerts every 30 seconds
		m_releaseMetricsScheduler = new ReleaseMetricsScheduler();
		// The scheduler sleeps 30 seconds before each pass, so its first freeUnSampledMetrics call
		// comes 30 seconds after construction.
		m_releaseMetricsScheduler.start();
	}

	/**
	 * Init hart beat mechanism, the <CODE>ProductConfig</CODE>
	 * 
	 * @return The generated ReporterManager
	 * @throws PssInternalException 
	 */
	private ReporterManager initSamplerManager() throws PssInternalException {
		ReporterManager sm = null;
		
		Util.initData();
		
		// Each setting reads its own key under the registry path; its default applies when that key
		// is unset.
		int maxElements = Integer
				.parseInt(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "max-elements-allowed", "1000"));

		// Fixed to true here; unlike the other queue settings, it is not read from the registry.
		boolean urgentSupport = true;
		
		// Integer.parseInt and Long.parseLong throw NumberFormatException on a non-numeric
		// registry value, which is unchecked and propagates out of the constructor.
		int regularBulkSize = Integer.parseInt(QuickRegistry.getValueWithDefault(
				REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "regular-bulk-size", "1"));
		int urgentBulkSize = Integer.parseInt(QuickRegistry.getValueWithDefault(
				REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "urgent-bulk-size", "1"));
		
		long regularBulkTimeout = Long
				.parseLong(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "regular-bulk-timeout", "10000"));
		long urgentBulkTimeout = Long.parseLong(QuickRegistry.getValueWithDefault(
				REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "urgent-bulk-timeout", "1000"));
		int regularThreadPoolLimit = Integer
				.parseInt(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "regular-thread-pool-limit", "2"));
		int urgentThreadPoolLimit = Integer
				.parseInt(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "urgent-thread-pool-limit", "2"));
		
		int keepAliveAttemptsNumber = Integer.parseInt(QuickRegistry.getValueWithDefault(
				REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "keep-alive-attempts-number", "16"));
		long sleppIntervalBetweenAttempts = Long
				.parseLong(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "sleep-interval-between-attempts", "60000"));
		long reportWorkerSleepInterval = Long
				.parseLong(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "report-worker-sleep-interval", "60000"));
		
		
		
		// Defaults to 2 when the registry key is unset, while keep-alive-type defaults to 3; both
		// values reach ProductConfig as they are.
		int accessKind = Integer
				.parseInt(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "access-kind", Integer
								.toString(2)));
		int keepaliveType = Integer
				.parseInt(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "keep-alive-type", Integer
								.toString(3)));
		// The keep-alive request XML and the message code are fixed strings, not registry
		// settings.
		String keepAliveApi = "<root name=\"SCM\"><request id=\"3000\" name=\"keep-alive\">test from alerts</request></root>";
		String messageCode = "pu-focal";
		int maxFailedSendAttempts = Integer.parseInt(QuickRegistry.getValueWithDefault(
				REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "max-failed-send-attempt", "4"));
		long keepAliveInterval = Long.parseLong(QuickRegistry.getValueWithDefault(
				REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "keep-alive-interval", "1000"));
		int handlingThreads = Integer.parseInt(QuickRegistry.getValueWithDefault(
				REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "handling-threads", "1"));
		long communicationTimeout = Long
				.parseLong(QuickRegistry.getValueWithDefault(
						REPORTER_PARAMS_REGISTRY_PATH_FOR_STS + "communication-timeout", "10000"));

		ProductConfig pfConfig;
		try {
			pfConfig = new ProductConfig(accessKind,
					"PF",
					keepaliveType,
					keepAliveApi,
					Util.getMyHostName(),
					messageCode,
					maxFailedSendAttempts,
					keepAliveInterval,
					handlingThreads,
					null,
					communicationTimeout);
		} catch (IllegalProductOperationException e) {
			// Construction fails with InfraException, so m_singlePullAlertsManager stays null and
			// the next getPullAlertsManager call tries to build the manager again.
			throw new InfraException(e, "illegal operation");
		}

		// Queue limits, bulk sizes, timeouts and thread-pool limits go into MTQConfig in this
		// order.
		MTQConfig mtq = new MTQConfig(maxElements, urgentSupport,
				regularBulkSize, urgentBulkSize, regularBulkTimeout,
				urgentBulkTimeout, regularThreadPoolLimit, urgentThreadPoolLimit);

		// Combines the product and queue configurations with the keep-alive retry count and the
		// two sleep intervals.
		ReporterConfig reporterConfig = new ReporterConfig(pfConfig, mtq,
				keepAliveAttemptsNumber, sleppIntervalBetweenAttempts,
				reportWorkerSleepInterval);
		MSRManager msr = new MSRManager();
		// The MSRManager is enabled before the ReporterManager receives it.
		msr.setEnable(true);

		sm = new ReporterManager(msr, reporterConfig);

		return sm;
	}

	/**
	 * Resets the metrics setting. used once we get Change metric settings instruction.
	 */
	public void resetMetricSettings() {
	    // Takes the same class lock as the lazy insert, so a clear and an insert do not
	    // interleave.
	    Class CL = m_lockClass;
		if (CL == null) {
			CL = (new PullAlertsManager [0]).getClass().getComponentType();
			m_lockClass = CL;
		}
		synchronized (CL) {
			// The cached instances, with whatever sample and alert state they hold, are dropped;
			// later lookups get a fresh result from Metric.getMetric.
			metricInstanceTab.clear();
		}

	}
	
	public Metric getMetricFromMetricsList(String metricId, String entityId) throws PssInternalException {

		// For example, metric "5555" with entity "2036" gives "5555:2036"; the separator keeps
		// metric "12" with entity "3" apart from metric "1" with entity "23".
		String key = metricId + ":" + entityId;
		Metric metric  = metricInstanceTab.get(key);
		// A hit returns the cached instance without locking; a miss builds the Metric and stores
		// it under the class lock.
		if (metric == null) {
		    Class CL = m_lockClass;
			if (CL == null) {
				CL = (new PullAlertsManager [0]).getClass().getComponentType();
				m_lockClass = CL;
			}
			synchronized (CL) {
				metric  = Metric.getMetric(metricId, entityId);
				metricInstanceTab.put(key, metric);
			}
		}

		return metric;
	}
	
	/**
	 * Send the given xml to focal.
	 * @param xmlToBeSent
	 * @throws PssInternalException 
	 */
	public void sendMetricToFocal(String xmlToBeSent) throws PssInternalException {

		try {
			StsAlertsLogger.getLoader().fine(xmlToBeSent);
			// A logged copy of the XML goes to the loader logger first, and
			// IllegalReporterOperationException is rethrown wrapped in InfraException.
			m_reporterManager.report(xmlToBeSent,false);
		} catch (IllegalReporterOperationException e) {
			throw new InfraException(e, "illegal operation");
		}
	}
	
	/**
	 * <pre>
	 * Checks the metric list for updates
	 * check the last sample time for each metric
	 * if an alerted metric was not sampled for its release period
	 * (four time slices for 30 second metrics, one otherwise)
	 * we should send green alert.
	 * </pre>
	 * @throws PssInternalException 
	 */
	public void freeUnSampledMetrics() throws PssInternalException {
		long timeToReleaseAlert;
		int numberOfTSToSaveAlertBeforeRelease;
		
		// Only metrics already cached through getMetricFromMetricsList are checked.
		Iterator< Metric> iter =  metricInstanceTab.values().iterator();
		while(iter.hasNext()){
			Metric m = iter.next();
			long lastSampleTime = m.getLastSampleTime();
			boolean isAlerted = m.getIsAlerted();
			
			// The time slice is in seconds: a 30-second slice waits 4 slices (120 s), and any
			// other slice waits 1 slice, for example 60 s for a 60-second slice.
			if (m.getStsTimeSlice() == 30 ) {
				numberOfTSToSaveAlertBeforeRelease = 4; //2 min
			} else { 
				numberOfTSToSaveAlertBeforeRelease = 1;	
			}
			// For example, at time 1,000,000 ms with a 30-second slice, the threshold is 1,000,000
			// - 120,000 = 880,000, so a last sample at 880,000 ms or earlier qualifies.
			timeToReleaseAlert = I3Time.getTime() - (numberOfTSToSaveAlertBeforeRelease*m.getStsTimeSlice()*1000);

			// Metrics that are not alerted never receive a green alert, however old their last
			// sample.
			if (isAlerted && (lastSampleTime <= timeToReleaseAlert)) {
				// The time is read again here, and this value is the one stamped into the green
				// XML and passed to fireAlert.
				long curTime = I3Time.getTime();
				StsAlertsLogger.getLoader().fine("about to fire green alert (entity: " + m.getEntityId() + 
						" metric: " + m.getMetricId() + "). curTime: " + curTime + 
						" lastSampleTime: " + lastSampleTime + " timeToReleaseAlert: " + timeToReleaseAlert);
				String xml = StsLoaderAlerts.getGreenRequestToFocalXmlProtocol(m.getEntityId(), m.getMetricId(), 
						m.getIsList(), curTime,m.getStsTimeSlice(), m.getNumberOfBreakDownValues());
				
				m.fireAlert(xml,curTime,m.getStsTimeSlice(),false);
			}
		}
		return;
	}
	
	public void stopWork() {
		// The loop flag is checked only after each sleep and pass, so one more
		// freeUnSampledMetrics pass can still run after this call.
		this.m_releaseMetricsScheduler.stopScheuduler();
	}
}
