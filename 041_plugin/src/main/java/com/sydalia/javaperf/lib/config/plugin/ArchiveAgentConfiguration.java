/*
 * Holds an archive agent's settings, read from and written to one XML file through the base
 * persistence class. The parser passes each element's full path to processXMLContext when the
 * element opens, and passes the path with its text to processXMLValue. This class sends any path
 * under a section to that section's inner object, and creates the object when the section element
 * opens. The top-level getters take the base-class lock, call load() and return a field. write
 * emits the same tree again and leaves out any section whose object was never created.
 */
package com.sydalia.javaperf.lib.config.plugin;

import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.lib.xml.persistence.XMLFileBasedPersistentObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Top-level scalars are plain fields. Each optional section is an inner, non-static class instance
 * that stays null until its element is parsed, so the section getters can return null.
 */
public class ArchiveAgentConfiguration extends XMLFileBasedPersistentObject implements com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration {
  protected File configFile;
  protected boolean debug = false;
  /**
   * Set from the time-synchronization-period element; stays 0 when that element is absent.
   */
  protected int timeSyncPeriod;
  protected Listener listener;
  protected DataProcessingEngine dataProcessingEngine;
  protected DataManager dataManager;
  protected ThreadPool threadPool;
  protected HistoricalData historicalData; 

  /**
   * Leaves configFile null, so getFile returns null for objects built this way.
   */
  public ArchiveAgentConfiguration() {}

  public ArchiveAgentConfiguration(File configFile) throws PersistenceException {
    this.configFile = configFile;
  }

  /**
   * Same pattern as every top-level getter here: lock, call load(), read the field, then unlock in
   * finally so the lock is released even when load() throws.
   */
  public boolean isDebug() {
    try {
      lock();
      load();
      return debug;
    } finally {
      unlock();
    }
  }

  /**
   * Assigns the field directly, without taking the lock or calling load() as the getters do.
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public int getTimeSyncPeriod() {
    try {
      lock();
      load();
      return timeSyncPeriod;
    } finally {
      unlock();
    }
  }

  /**
   * Returns the inner object held in the field, not a copy, so edits to its collector list are
   * what write later saves; null if no listener element was parsed.
   */
  public com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.Listener getListener() {
    try {
      lock();
      load();
      return listener;
    } finally {
      unlock();
    }
  }

  public com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.DataProcessingEngine getDataProcessingEngine() {
    try {
      lock();
      load();
      return dataProcessingEngine;
    } finally {
      unlock();
    }
  }

  public com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.DataManager getDataManager() {
    try {
      lock();
      load();
      return dataManager;
    } finally {
      unlock();
    }
  }

  public com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.ThreadPool getThreadPool() {
    try {
      lock();
      load();
      return threadPool;
    } finally {
      unlock();
    }
  }

  public com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.HistoricalData getHistoricalData() {
    try {
      lock();
      load();
      return historicalData;
    } finally {
      unlock();
    }
  }

  /**
   * The element order here is the order in the saved file: debug, time-synchronization-period,
   * then each present section. debug is written as true or false, which processXMLValue reads back
   * case-insensitively.
   */
  protected void write(XMLWriter out) {
    out.start("archive-agent-configuration");

      out.start("debug");
      out.write(new Boolean(debug).toString());
      out.end();

      out.start("time-synchronization-period");
      out.write(Integer.toString(timeSyncPeriod));
      out.end();

      // A section that was never parsed stays null and is left out entirely, rather than written
      // as an empty element.
      if (listener != null) listener.write(out);

      if (dataProcessingEngine != null) dataProcessingEngine.write(out);

      if (dataManager != null) dataManager.write(out);

      if (threadPool != null) threadPool.write(out);

      if (historicalData != null) historicalData.write(out);

    out.end();
  }

  protected void processXMLBegin() {}

  /**
   * Called as each element opens. A section object is created here, so a second section element
   * with the same name replaces the earlier object and drops its values.
   */
  protected void processXMLContext(String context, Attributes atts) {
    if ("/archive-agent-configuration/listener".equals(context)) {
      listener = new ArchiveAgentConfiguration.Listener();
    } else if (context.startsWith("/archive-agent-configuration/listener/")) {
      listener.processXMLContext(context, atts);
    } else if ("/archive-agent-configuration/data-processing-engine".equals(context)) {
      dataProcessingEngine = new ArchiveAgentConfiguration.DataProcessingEngine();
    } else if ("/archive-agent-configuration/data-manager".equals(context)) {
      dataManager = new ArchiveAgentConfiguration.DataManager();
    } else if ("/archive-agent-configuration/thread-pool".equals(context)) {
      threadPool = new ArchiveAgentConfiguration.ThreadPool();
    } else if ("/archive-agent-configuration/historical-data".equals(context)) {
      historicalData = new ArchiveAgentConfiguration.HistoricalData();
    }
  }

  /**
   * Routes text by full path. Exact matches set top-level fields, and any path under a section
   * prefix goes to that section's object, which must already exist from processXMLContext, so the
   * section's opening element has to come before its children.
   */
  protected void processXMLValue(String context, String value) {
    if (context != null) {
      if ("/archive-agent-configuration/debug".equals(context)) {
        // Any text other than true, in any case and including empty text, yields false; for
        // example TRUE gives true and yes gives false.
        debug = "true".equalsIgnoreCase(value);
      } else if ("/archive-agent-configuration/time-synchronization-period".equals(context)) {
        // Integer.parseInt throws NumberFormatException on blank or non-numeric text, and that
        // exception propagates out of the parse.
        timeSyncPeriod = Integer.parseInt(value);
      } else if (context.startsWith("/archive-agent-configuration/listener/")) {
        listener.processXMLValue(context, value);
      } else if (context.startsWith("/archive-agent-configuration/data-processing-engine/")) {
        dataProcessingEngine.processXMLValue(context, value);
      } else if (context.startsWith("/archive-agent-configuration/data-manager/")) {
        dataManager.processXMLValue(context, value);
      } else if (context.startsWith("/archive-agent-configuration/thread-pool/")) {
        threadPool.processXMLValue(context, value);
      } else if (context.startsWith("/archive-agent-configuration/historical-data/")) {
        historicalData.processXMLValue(context, value);
      }
    }
  }

  protected void processXMLEnd() {}

  /**
   * Tells the base class which file to load from and save to.
   */
  protected File getFile() {
    return configFile;
  }

  public class Listener implements com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.Listener {
    protected int listenPort;
    /**
     * Raw list holding Collector instances in file order; getCollectors returns this same list, so
     * callers can change it directly.
     */
    protected List collectors = new ArrayList();
    /**
     * The collector created most recently; values under a collector element are applied to it, so
     * each element's fields land on the Collector that element opened.
     */
    protected Collector newCollector;

    public int getListenPort() {
      return listenPort;
    }

    public List getCollectors() {
      return collectors;
    }

    public int getCollectorCount() {
      return collectors.size();
    }

    public void clearCollectors() {
      collectors.clear();
    }

    /**
     * Appends without checking for an existing entry, so the same host and port can be listed
     * twice; useEncryption stays false.
     */
    public void addCollector(String hostName, int port, int retryInterval) {
      Collector c = new Collector();
      c.hostName = hostName;
      c.port = port;
      c.retryInterval = retryInterval;
      collectors.add(c);
    }

    /**
     * Removes only the first collector whose host name equals the argument, compared
     * case-sensitively; with no match the list is unchanged.
     */
    public void removeCollector(String hostName) {
      Collector c;
      for (int i = 0; i < collectors.size(); i++) {
        c = (Collector) collectors.get(i);
        if (c.getHostName().equals(hostName)) {
          collectors.remove(i);
          break;
        }
      }
    }

    /**
     * Same effect as the collector branch of processXMLContext: appends a fresh Collector and
     * makes it the target for later values.
     */
    void createNewCollector() {
      newCollector = new Collector();
      collectors.add(newCollector);
    }

    /**
     * Writes listen-port, then a collectors element holding one collector element per list entry
     * in list order; an empty list yields an empty collectors element.
     */
    protected void write(XMLWriter out) {
      out.start("listener");

        out.start("listen-port");
        out.write(Integer.toString(listenPort));
        out.end();

        out.start("collectors");

          Collector col;
          for (int i = 0; i < collectors.size(); i++) {
            col = (Collector) collectors.get(i);
            col.write(out);
          }

        out.end();
      out.end();
    }

    protected void processXMLContext(String context, Attributes atts) {
      // Matches by suffix, so any listener path ending in /collectors/collector starts a new
      // entry.
      if (context.endsWith("/collectors/collector")) {
        newCollector = new Collector();
        collectors.add(newCollector);
      }
    }

    void processXMLValue(String context, String value) {
      if ("/archive-agent-configuration/listener/listen-port".equals(context)) {
        listenPort = Integer.parseInt(value);
      } else if (context.startsWith("/archive-agent-configuration/listener/collectors/collector")) {
        newCollector.processXMLValue(context, value);
      }
    }
    /**
     * Inner class of Listener, so each Collector instance belongs to an enclosing Listener
     * instance.
     */
    public class Collector implements com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.Listener.Collector {
      protected String hostName;
      protected int port;
      protected int retryInterval;
      /**
       * Set only from use-encryption when parsing; addCollector leaves it false.
       */
      protected boolean useEncryption;

      public String getHostName() {
        return hostName;
      }

      public void setHostName(String hostName) {
        this.hostName = hostName;
      }

      public int getPort() {
        return port;
      }

      public void setPort(int port) {
        this.port = port;
      }

      public int getRetryInterval() {
        return retryInterval;
      }

      public boolean useEncryption() {
        return useEncryption;
      }

      /**
       * The element names here match the suffixes that processXMLValue tests, so a written
       * collector parses back into the same fields; retryInterval is stored as retry-seconds.
       */
      protected void write(XMLWriter out) {
        out.start("collector");

          out.start("host-name");
          out.write(hostName);
          out.end();

          out.start("port");
          out.write(Integer.toString(port));
          out.end();

          out.start("retry-seconds");
          out.write(Integer.toString(retryInterval));
          out.end();

          out.start("use-encryption");
          out.write(new Boolean(useEncryption).toString());
          out.end();

        out.end();
      }

      /**
       * Suffix matching means the rest of the path is not checked here; paths with no matching
       * suffix are ignored.
       */
      void processXMLValue(String context, String value) {
        if (context.endsWith("/collector/host-name")) {
          hostName = value;
        } else if (context.endsWith("/collector/port")) {
          port = Integer.parseInt(value);
        } else if (context.endsWith("/collector/retry-seconds")) {
          retryInterval = Integer.parseInt(value);
        } else if (context.endsWith("/collector/use-encryption")) {
          useEncryption = "true".equalsIgnoreCase(value);
        }
      }

      /**
       * Two collectors are equal when host name and port match; retry interval and encryption are
       * not compared. The result is false when the other collector's host name is null.
       */
      public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Collector) {
          Collector c = (Collector)o;
          if ((c.getHostName() != null) && (c.getHostName().equals(this.hostName)) && (c.getPort() == this.port)) {
            result = true;
          }
        }
        return result;
      }

      /**
       * Gives host:port; for example, host db1 with port 9000 gives db1:9000, and a null host name
       * appears as the text null.
       */
      public String toString() {
        return new StringBuffer().append(this.hostName).append(":").append(this.port).toString();
      }

      /**
       * Hashes the host:port text, so collectors that are equal by host and port also get equal
       * hash codes.
       */
      public int hashCode() {
        return toString().hashCode();
      }

    } // End Collector class
  }  // End Listener class

  public class DataProcessingEngine implements com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.DataProcessingEngine {
    protected String poolName;
    /**
     * Boxed so that null means the element was absent; write then leaves non-cached-normalization
     * out, and isNonCachedNormalization returns null.
     */
    protected Boolean nonCachedNormalization = null;
    protected List serviceRequestTypes = new ArrayList();

    public String getPoolName() {
      return poolName;
    }

    public Boolean isNonCachedNormalization() {
      return nonCachedNormalization;
    }

    public List getServiceRequestTypes() {
      return serviceRequestTypes;
    }

    public int getServiceRequestTypeCount() {
      return serviceRequestTypes.size();
    }

    /**
     * Writes the service request types first, each as its own element in list order, then
     * pool-name, then the optional flag.
     */
    protected void write(XMLWriter out) {
      out.start("data-processing-engine");

        out.start("service-request-types");

          for (int i=0; i < serviceRequestTypes.size(); i++) {
            out.start("service-request-type");
            // Uses toString on each entry; entries added by parsing are already strings.
            out.write(serviceRequestTypes.get(i).toString());
            out.end();
          }

        out.end();

        out.start("pool-name");
        out.write(poolName);
        out.end();

        if (nonCachedNormalization != null) {
          out.start("non-cached-normalization");
          out.write(nonCachedNormalization.toString());
          out.end();
        }

      out.end();
    }

    void processXMLValue(String context, String value) {
      if ("/archive-agent-configuration/data-processing-engine/pool-name".equals(context)) {
        poolName = value;
      } else if ("/archive-agent-configuration/data-processing-engine/non-cached-normalization".equals(context)) {
        // Any text other than true, in any case, stores false, which is distinct from the null
        // that marks an absent element.
        nonCachedNormalization = new Boolean("true".equalsIgnoreCase(value));
      } else if ("/archive-agent-configuration/data-processing-engine/service-request-types/service-request-type".equals(context)) {
        // Each service-request-type element appends one entry, so duplicates are kept, in file
        // order.
        serviceRequestTypes.add(value);
      }
    }
  }

  /**
   * Fields default to null, false and 0 when their elements are missing, and write emits all four
   * elements either way.
   */
  public class DataManager implements com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.DataManager {
    protected String poolName;
    protected boolean overflowEnabled;
    protected int agingTimespan;
    protected boolean runOptimizer;

    public String getPoolName() {
      return poolName;
    }

    public void setPoolName(String poolName) {
      this.poolName = poolName;
    }

    public boolean isOverflowEnabled() {
      return overflowEnabled;
    }

    public void setOverflowEnabled(boolean overflowEnabled) {
      this.overflowEnabled = overflowEnabled;
    }

    public int getAgingTimespan() {
      return agingTimespan;
    }

    public void setAgingTimespan(int agingTimespan) {
      this.agingTimespan = agingTimespan;
    }

    public boolean isRunOptimizerEnabled() {
      return runOptimizer;
    }

    public void setRunOptimizerEnabled(boolean runOptimizer) {
      this.runOptimizer = runOptimizer;
    }

    protected void write(XMLWriter out) {
      out.start("data-manager");

        out.start("pool-name");
        out.write(poolName);
        out.end();

        out.start("overflow-enabled");
        out.write(new Boolean(overflowEnabled).toString());
        out.end();

        out.start("aging-timespan");
        out.write(Integer.toString(agingTimespan));
        out.end();

        out.start("run-optimizer");
        out.write(new Boolean(runOptimizer).toString());
        out.end();

      out.end();
    }

    /**
     * Matches exact paths; any other child of data-manager is ignored.
     */
    void processXMLValue(String context, String value) {
      if ("/archive-agent-configuration/data-manager/pool-name".equals(context)) {
        poolName = value;
      } else if ("/archive-agent-configuration/data-manager/overflow-enabled".equals(context)) {
        overflowEnabled = "true".equalsIgnoreCase(value);
      } else if ("/archive-agent-configuration/data-manager/aging-timespan".equals(context)) {
        agingTimespan = Integer.parseInt(value);
      } else if ("/archive-agent-configuration/data-manager/run-optimizer".equals(context)) {
        runOptimizer = "true".equalsIgnoreCase(value);
      }
    }
  }

  /**
   * Five integer settings, each stored and written as its own element; a missing element leaves
   * its field at 0.
   */
  public class ThreadPool implements com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.ThreadPool {
    protected int bufferSize;
    protected int coreThreadCount;
    protected int threadQueueSize;
    protected int threadTimeout;
    protected int monitorInterval;

    public int getBufferSize() {
      return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
      this.bufferSize = bufferSize;
    }

    public int getCoreThreadCount() {
      return coreThreadCount;
    }

    public void setCoreThreadCount(int coreThreadCount) {
      this.coreThreadCount = coreThreadCount;
    }

    public int getThreadQueueSize() {
      return threadQueueSize;
    }

    public void setThreadQueueSize(int threadQueueSize) {
      this.threadQueueSize = threadQueueSize;
    }

    public int getThreadTimeout() {
      return threadTimeout;
    }

    public void setThreadTimeout(int threadTimeout) {
      this.threadTimeout = threadTimeout;
    }

    public int getMonitorInterval() {
      return monitorInterval;
    }

    public void setMonitorInterval(int monitorInterval) {
      this.monitorInterval = monitorInterval;
    }

    protected void write(XMLWriter out) {
      out.start("thread-pool");

        out.start("buffer-size");
        out.write(Integer.toString(bufferSize));
        out.end();

        out.start("core-thread-count");
        out.write(Integer.toString(coreThreadCount));
        out.end();

        out.start("thread-queue-size");
        out.write(Integer.toString(threadQueueSize));
        out.end();

        out.start("thread-timeout");
        out.write(Integer.toString(threadTimeout));
        out.end();

        out.start("monitor-interval");
        out.write(Integer.toString(monitorInterval));
        out.end();

      out.end();
    }

    /**
     * Each value goes through Integer.parseInt, so non-numeric text throws NumberFormatException.
     */
    void processXMLValue(String context, String value) {
      if ("/archive-agent-configuration/thread-pool/buffer-size".equals(context)) {
        bufferSize = Integer.parseInt(value);
      } else if ("/archive-agent-configuration/thread-pool/core-thread-count".equals(context)) {
        coreThreadCount = Integer.parseInt(value);
      } else if ("/archive-agent-configuration/thread-pool/thread-queue-size".equals(context)) {
        threadQueueSize = Integer.parseInt(value);
      } else if ("/archive-agent-configuration/thread-pool/thread-timeout".equals(context)) {
        threadTimeout = Integer.parseInt(value);
      } else if ("/archive-agent-configuration/thread-pool/monitor-interval".equals(context)) {
        monitorInterval = Integer.parseInt(value);
      }
    }
  }

  /**
   * Three integer settings under historical-data; the element names in write match the paths
   * tested in processXMLValue.
   */
  public class HistoricalData implements com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration.HistoricalData {
    protected int sampleInterval;
    protected int retryInterval;
    protected int queueSizeLimit;

    public int getSampleInterval() {
      return sampleInterval;
    }

    public void setSampleInterval(int sampleInterval) {
      this.sampleInterval = sampleInterval;
    }

    public int getRetryInterval() {
      return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
      this.retryInterval = retryInterval;
    }

    public int getQueueSizeLimit() {
      return queueSizeLimit;
    }

    public void setQueueSizeLimit(int queueSizeLimit) {
      this.queueSizeLimit = queueSizeLimit;
    }

    protected void write(XMLWriter out) {
      out.start("historical-data");

        out.start("sample-interval");
        out.write(Integer.toString(sampleInterval));
        out.end();

        out.start("retry-interval");
        out.write(Integer.toString(retryInterval));
        out.end();

        out.start("queue-size-limit");
        out.write(Integer.toString(queueSizeLimit));
        out.end();

      out.end();
    }

    void processXMLValue(String context, String value) {
      if ("/archive-agent-configuration/historical-data/sample-interval".equals(context)) {
        sampleInterval = Integer.parseInt(value);
      } else if ("/archive-agent-configuration/historical-data/retry-interval".equals(context)) {
        retryInterval = Integer.parseInt(value);
      } else if ("/archive-agent-configuration/historical-data/queue-size-limit".equals(context)) {
        queueSizeLimit = Integer.parseInt(value);
      }
    }
  }
}
