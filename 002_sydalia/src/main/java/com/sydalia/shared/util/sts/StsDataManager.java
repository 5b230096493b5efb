/*
 * Buffers records per table in StsDataInjector objects and pushes them out through sendData. Each
 * table must first be registered with addDictionaryTable or addActivityTable, which create its
 * injector once per manager instance. Dictionary tables also get an LRU queue of hash keys, used
 * to drop dictionary records already seen. The queue map is static, so all managers share one
 * queue per table name, while each injector belongs to a single manager. Queue size, queue expiry
 * and the statistics switch are read from StsRegistrySettings each time a manager is created.
 */
package com.sydalia.shared.util.sts;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.DataInjectorFactory;
import com.sydalia.infra.sts.core.collector.StsDataInjector;
import com.sydalia.infra.sts.core.collector.lru.LruDataNode;
import com.sydalia.infra.sts.core.collector.lru.LruDataQueue;
import com.sydalia.infra.sts.core.collector.lru.LruDataQueues;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsCollector;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsThread;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.util.Hashtable;

public class StsDataManager {


  public final static String COLLECT_STATISTICS = "collect-injector-statistics";

  private static Hashtable<String, LruDataQueue> m_queues = new Hashtable<String, LruDataQueue>();
  private Hashtable<String, StsDataInjector> m_injectors = new Hashtable<String, StsDataInjector>();

  private int m_lruQueueMaxSizeMb = StsRegistrySettings.getInstance().getSettingInt("lru-queue-max-size-mb");

  private long m_lruQueueNodeExpiration = StsRegistrySettings.getInstance().getSettingLong("lru-queue-node-expiration");

  private boolean m_collectStatistics = StsRegistrySettings.getInstance().getSettingBoolean(COLLECT_STATISTICS);

  /**
   * Injector of the table most recently passed to addTable, whether newly created or already
   * present; addRecordForLastTable writes to it.
   */
  private StsDataInjector m_lastInjector;

  static {
    // Runs once, when the class is loaded; as a daemon thread it does not keep the JVM alive.
    StsStatisticsThread stsStatisticsThread = new StsStatisticsThread(false);
    stsStatisticsThread.setDaemon(true);
    stsStatisticsThread.start();
  }

  public StsDataManager() throws PssInternalException {
    super();
  }

  private void addTable(String tableName, String[] columns, boolean isDictionary) throws PssInternalException {

    // Registering a table a second time keeps the existing injector and its buffered records, and
    // the columns given in the later call are ignored.
    m_lastInjector = m_injectors.get(tableName);

    if (m_lastInjector == null) {
      m_lastInjector = DataInjectorFactory.produceInjector(tableName, columns);
      m_injectors.put(tableName, m_lastInjector);
    }

    if (isDictionary) {

      // A queue is created only if absent, so its sizing comes from the manager that first
      // registered the table.
      if (m_queues.get(tableName) == null) {
        m_queues.put(tableName, LruDataQueues.getQueue(m_lruQueueMaxSizeMb, m_lruQueueNodeExpiration));
      }
    }
  }

  public void addDictionaryTable(String tableName, String[] columns) throws PssInternalException {
    addTable(tableName, columns, true);
  }

  public void addActivityTable(String tableName, String[] columns) throws PssInternalException {

    addTable(tableName, columns, false);
  }

  public void addDictionaryRecord(String tableName, long timeSlice, String[] values, long hashKey) throws PssInternalException {
    // Requires tableName to be registered as a dictionary table, since activity tables have no
    // queue. A hash key already in the queue means the record is dropped and nothing is added.
    if (getQueue(tableName).contains(hashKey)) {
      if (StsLogger.getCollector().isLoggerLevelEnabled(Level.FINEST)) {
        StsLogger.getCollector().finest("dropping dictionary table " + tableName + " hash " + hashKey + " values " +
                                        new EnhancedList(values).toNiceString());
      }
      return;
    }

    // Dictionary records carry entity id -1. The hash key is queued only after the injector
    // accepts the record, so if addRecord throws, the key stays unqueued.
    getInjector(tableName).addRecord(-1, timeSlice, values, StsEntryPropertiesType.DICTIONARY, null);
    getQueue(tableName).add(new LruDataNode(hashKey));
    addStatistics(values, -1, StsEntryPropertiesType.DICTIONARY);
  }

  public void addActivityRecord(String tableName, int instanceId, long timeSlice, String[] values) throws PssInternalException
  {
    StsEntryPropertiesType type = StsEntryPropertiesType.INSTANCE;

    // Any table whose name begins with "alerts", such as "alerts_daily", is typed ALERTS; all
    // others are INSTANCE.
    if (tableName.startsWith("alerts"))
    {
      type = StsEntryPropertiesType.ALERTS;
    }

    addRecord(tableName, instanceId, timeSlice, values, type, null);
  }

  public void addActivityRecord(String tableName, String instanceId, long timeSlice, String[] values) throws PssInternalException {
      // Integer.parseInt throws NumberFormatException for a non-numeric id such as "abc".
      addActivityRecord(tableName, Integer.parseInt(instanceId), timeSlice, values);
  }


  public void addSmartLinkActivityRecord(String tableName, int instanceId, long timeSlice, String[] values, String smartLinkFileName) throws PssInternalException {
    addRecord(tableName, instanceId, timeSlice, values, StsEntryPropertiesType.INSTANCE, smartLinkFileName);
  }

  /**
   * The fifth argument is forwarded as the smart-link file name.
   */
  public void addSmartLinkActivityRecord(String tableName, String instanceId, long timeSlice, String[] values, String instanceTechnology) throws PssInternalException {
    addSmartLinkActivityRecord(tableName, Integer.parseInt(instanceId), timeSlice, values, instanceTechnology);
  }

  /**
   * The environment id takes the entity-id slot and the record is tagged ENVIRONMENT.
   */
  public void addCorrelationRecord(String tableName, int environmentId, long timeSlice, String[] values) throws PssInternalException {
    addRecord(tableName, environmentId, timeSlice, values, StsEntryPropertiesType.ENVIRONMENT, null);
  }

  private void addRecord(String tableName, int entityId, long timeSlice, String[] values, StsEntryPropertiesType type, String smartLinkFileName) throws PssInternalException {


    getInjector(tableName).addRecord(entityId, timeSlice, values, type, smartLinkFileName);
    addStatistics(values, entityId, type);
  }

  /**
   * Requires an earlier addDictionaryTable or addActivityTable call, otherwise m_lastInjector is
   * null. The record is always typed INSTANCE and is never checked against a dictionary queue.
   */
  public void addRecordForLastTable(int entityId, long timeSlice, String[] values) throws PssInternalException {
    m_lastInjector.addRecordWorker(entityId, timeSlice, values, StsEntryPropertiesType.INSTANCE, null, true);

    addStatistics(values, entityId, StsEntryPropertiesType.INSTANCE);
  }

  private void addStatistics(String[] values, int entityId, StsEntryPropertiesType type) {
    if (!m_collectStatistics) {
      return;
    }

    // Counts characters, not bytes, and skips nulls, so {"ab", null, "cde"} gives 5.
    long size = 0;
    for (String value : values) {      
      if (value != null) {
        size += value.length();
      }
    }

    StsStatisticsCollector.add(entityId, type, size);
  }

  public void sendData(String tableName) throws PssInternalException {
    StsDataInjector injector = getInjector(tableName);

    // When inject returns false, clean(0) is called on the table's queue if it has one; activity
    // tables have no queue, hence the null check.
    if (!injector.inject()) {
      LruDataQueue queue = getQueue(tableName);
      if (queue != null) queue.clean(0);
    }
  }

  public void sendData() throws PssInternalException {
    // Sends every table registered in this manager, not tables that appear only in the shared
    // queue map.
    for (String tableName : m_injectors.keySet()) {
      sendData(tableName);
    }
  }

  private StsDataInjector getInjector(String tableName) throws PssInternalException {
    StsDataInjector injector =  m_injectors.get(tableName);
    if (injector == null) {
      throw(new InfraException(null, "missing table definition for (" + tableName + ")"));
    }
    return injector;
  }

  /**
   * Returns null for tables never registered as dictionary tables; unlike getInjector, it does not
   * throw.
   */
  private LruDataQueue getQueue(String tableName) throws PssInternalException {
    LruDataQueue queue =  m_queues.get(tableName);
    return queue;
  }

  public void clearWithoutSend(String tableName) throws PssInternalException {
	    StsDataInjector injector = getInjector(tableName);
	    injector.clearWithoutSend();
  }

}
