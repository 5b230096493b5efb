package com.sydalia.pulse.pushMetrics.collector;

import com.sydalia.pulse.pushMetrics.Metric;
import com.sydalia.pulse.pushMetrics.StsAlertsLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;
import com.sydalia.shared.util.time.I3Time;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Process-wide holder of per-entity metric settings and their StsDataManager queues; metrics are
 * keyed by metric id and entity id joined with a separator.
 */
public class PushAlertsManager {
	
	/** single push alerts manager instance */
	private static PushAlertsManager m_singlePushAlertsManager = null;
	
	/** <entity id, StsDataManager> */
	private Hashtable<String, StsDataManager> m_stsManager;
	
	/** <metric id + entity id, Instance(Metric)> */
	private Hashtable<String, Metric> m_metricInstanceTab = new Hashtable<String, Metric>();

	/**
	 * Lock object shared by singleton creation and StsDataManager creation; it resolves to
	 * PushAlertsManager.class, so each caller ends up locking the same object.
	 */
	private static Class m_lockClass;

	
	/**
	 * Return single instance of *PushAlertsManager*
	 * 
	 * @return The single instance (PushAlertsManager)
	 * @throws PssInternalException
	 */
	public static PushAlertsManager getPushAlertsManager() throws PssInternalException {
		// Fast path reads the field without locking; once it is set it never changes.
		if (m_singlePushAlertsManager != null) {
			return m_singlePushAlertsManager;
		} else {
			
		    Class CL = m_lockClass;
		    
			if (CL == null) {
				// An empty array's component type is this class itself, so this is equivalent to
				// PushAlertsManager.class.
				CL =(new PushAlertsManager [0]).getClass().getComponentType();
				m_lockClass = CL;
			}
			// Second null check under the lock keeps two racing callers from each building an
			// instance.
			synchronized (CL) {
				if (m_singlePushAlertsManager == null) {
					m_singlePushAlertsManager = new PushAlertsManager();
				}

				return m_singlePushAlertsManager;
			}
		}
	}
	
	/**
	 * Constructor.
	 * @throws PssInternalException
	 */
	private PushAlertsManager() throws PssInternalException {
		this.m_stsManager = new Hashtable<String, StsDataManager>();
	}
	
	/** Key of a metric in m_metricInstanceTab. */
	private static String metricKey(String metricId, String entityId) {
		return metricId + ":" + entityId;
	}
	
	/**
	 * Initialize a list of metrics for a specific entity.
	 * 
	 * @param metricIds
	 * @param entityId
	 * @throws PssInternalException 
	 */
	public synchronized void initMetricsSettings(List<String> metricIds, String entityId) throws PssInternalException {
		
		// initialize for specific entity.
		initSettings(entityId, metricIds);
		
		StsAlertsLogger.getCollector().fine("init settings was called for entity: " + entityId);
	}
	
	/**
	 * Initialize a list of metrics for a specific entity.
	 * 
	 * @param entityId
	 * @param metricIds list of metrics to be initialized for a specific entity.
	 * @throws PssInternalException
	 */
	protected synchronized void initSettings(String entityId, List<String> metricIds) throws PssInternalException {
		// delete current queue, and the entity's metrics whose tables went with it
		m_stsManager.remove(entityId);
		m_metricInstanceTab.keySet().removeIf(key -> key.endsWith(metricKey("", entityId)));

		// An empty list leaves the entity with no StsDataManager at all, so later addMetricRecord
		// and sendData calls for it throw.
		for (String metricId : metricIds) {
			
			Metric currMetric = null;
			
			// drop any previous instance of this metric for the entity.
			m_metricInstanceTab.remove(metricKey(metricId, entityId));
			
			//get metric from factory
			currMetric = Metric.getMetric(metricId, entityId);
			
			//put metric in metric tables.
			m_metricInstanceTab.put(metricKey(metricId, entityId), currMetric);
			
			// print to log
			//--FINE--------------------------------------------------------------------------------------------------
			StsAlertsLogger.getCollector().fine("init metric: metricId" + metricId + " entity: " + entityId);

			// Runs after the metric is stored, so a failure here leaves the metric registered but
			// its queue table possibly missing.
			initSingleMetricToLoadInInfraQueues(metricId, entityId, currMetric.getInfraTableIniString());
		}
		
		
	}
	
	/**
	 * Creates the entity's StsDataManager on first use and registers one "alerts_" + metricId
	 * table with the metric's column names.
	 */
	private void initSingleMetricToLoadInInfraQueues(String metricId, String entityId, String[] columnNames) throws PssInternalException {
		
		// Initialize a StsDataManager instance associated with the given entity.
		StsDataManager stsManager = m_stsManager.get(entityId);
		if (stsManager == null) {
			
        	// Callers already hold this instance's monitor; this class lock additionally guards
        	// the check-then-put against unsynchronized writers.
        	Class CL = m_lockClass;
			if (CL == null) {
				CL = (new PushAlertsManager[0]).getClass().getComponentType();
				m_lockClass = CL;
			}
			synchronized (CL) {
				// Re-read under the lock so a manager created by another thread is reused rather
				// than replaced.
				stsManager = m_stsManager.get(entityId);
				if (stsManager == null) {
		 			stsManager = new StsDataManager();
					m_stsManager.put(entityId,stsManager);
				}
			}
		}
		
		// For each metric a queue instance is initialized to hold metric records for a specific entity.
		stsManager.addActivityTable("alerts_" + metricId,columnNames);
	}
	
	/**
	 * This is just a helper function in case we need to check the metric that was set.
	 * 
	 * @param metricId
	 * @param entityId
	 * @return true if metric exists in the list for this entity.
	 */
	public boolean checkMetricSetupForEntity(String metricId, String entityId) {
		
		// Keys join the ids with a separator, so metric "12" with entity "3" and metric "1" with
		// entity "23" keep distinct keys.
		Metric metric = m_metricInstanceTab.get(metricKey(metricId, entityId));
		if (metric == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Throws rather than returning false when the metric was never initialized, so callers must
	 * init first.
	 */
	public boolean isMetricEnabled(String metricId, String entityId) throws PssInternalException {
		
		Metric metric  = m_metricInstanceTab.get(metricKey(metricId, entityId));
		if (metric == null) {
			//--FINE--------------------------------------------------------------------------------------------------
			StsAlertsLogger.getCollector().fine("metric does not exist yet: " + metricId + " entity: " + entityId);
			throw new InfraException(null, "Trying to check is enabled for metric that has not been initialized yet. metricId: " + metricId + " entityId: " + entityId);
		}
		//--FINE--------------------------------------------------------------------------------------------------
		StsAlertsLogger.getCollector().fine("metricid: " + metricId + " entity: " + entityId + " enabled: " + metric.isEnabled());
		return metric.isEnabled(); 
	}
	
	/**
	 * The record is dropped silently when the metric rejects the row; it fails only when the
	 * metric or the entity's manager is absent.
	 */
	public void addMetricRecord(String metricId, String entityId, long timeSlice, String[] values) throws PssInternalException {
		
		//--FINE--------------------------------------------------------------------------------------------------
		StsAlertsLogger.getCollector().fine("add record metric: metricId " + metricId + " entity: " + entityId);
		
		Metric metric = m_metricInstanceTab.get(metricKey(metricId, entityId));
		if (metric == null) {
			StsAlertsLogger.getCollector().fine("Trying to add metric that has not been initialized yet. metricId: " + metricId + " entityId: " + entityId);
			throw new InfraException(null, "Trying to add metric that has not been initialized yet. metricId: " + metricId + " entityId: " + entityId);
		}
		
		// Only rows accepted by the metric are loaded.
		if (metric.isPassedRowToLoad(values)) {
			
			//--FINE--------------------------------------------------------------------------------------------------
			StsAlertsLogger.getCollector().fine("I3 time: " + I3Time.getTime()+ " System time: " + System.currentTimeMillis() + " timeslice report: " + timeSlice);
			
			StsDataManager stsManager = m_stsManager.get(entityId);
			if (stsManager == null) {
				StsAlertsLogger.getCollector().fine("Trying to add metric to entity that has not been initialized yet (no stsManager). metricId: " + metricId + " entityId: " + entityId);
				throw new InfraException(null, "Trying to add metric to entity that has not been initialized yet (no stsManager). metricId: " + metricId + " entityId: " + entityId);
			}
			// The table name must match the one registered in initSingleMetricToLoadInInfraQueues.
			stsManager.addActivityRecord("alerts_" + metricId, entityId, timeSlice, values);
		}
	}

	/**
	 * Clears all metric settings.
	 */
	public void clearAllSettings() {
		// After this every add, send and enabled check throws until initMetricsSettings runs
		// again.
		m_metricInstanceTab.clear();
		
		// Clear the StsDataManager instances for all entities.
		m_stsManager.clear();
	}
	
	/**
	 * Send data.
	 */
	public void sendData(String entityId) throws PssInternalException {
		
		//--FINE--------------------------------------------------------------------------------------------------
		StsAlertsLogger.getCollector().fine("sendData + entityId:" + entityId );
		
		StsDataManager stsManager = m_stsManager.get(entityId);
		if (stsManager == null) {
			StsAlertsLogger.getCollector().fine("Trying to send data of entity that has not been initialized yet (no stsManager). entityId: " + entityId);
			throw new InfraException(null, "Trying to send data of entity that has not been initialized yet (no stsManager). entityId: " + entityId);
		}
		stsManager.sendData();
	}
	
	
	/**
	 * Manual driver: initializes one metric for one entity, then per slice adds three rows and
	 * sends, pausing 30 seconds between slices.
	 */
	public static void testFunction(int numberOfSlices) throws Exception {
		

		try {
			
			PushAlertsManager pam = PushAlertsManager.getPushAlertsManager();
			List<String> metricIds = new ArrayList<String>();
			metricIds.add("5555");
			
			List<String> entityIds = new ArrayList<String>();
			entityIds.add("2036");

			pam.initMetricsSettings(metricIds, "2036");
			
			
			for (int i = 0; i < numberOfSlices; ++i) {
				
				long timeSlice = I3Time.getTime();
				
				for (String metricId : metricIds) {
	
					for (String entityId : entityIds) {
						
						if (pam.isMetricEnabled(metricId, entityId)) {
							pam.addMetricRecord(metricId, entityId, timeSlice, new String[] {"url text 1", "user 1", "3.3", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"});
							pam.addMetricRecord(metricId, entityId, timeSlice, new String[] {"url text 2", "user 2", "3.3", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"});
							pam.addMetricRecord(metricId, entityId, timeSlice, new String[] {"url text 3", "user 3", "3.3", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"});
						}
						// Sends even when the metric is disabled, flushing whatever the manager
						// already holds.
						pam.sendData(entityId);
					}
				}
				
				// Sleep for 30 seconds.
				Thread.sleep(30000);
				

			}
		} catch (PssInternalException e) {
			StsAlertsLogger.getCollector().severe(e);
		}
	}

	/**
	 * Waits a minute after the run so the data can go out, then exits with status 1.
	 */
	public static void main(String[] args) throws Exception {
		testFunction(1);
		Thread.sleep(60000);
		System.exit(1);
	}
}
