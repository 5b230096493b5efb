/*
 * Combines two on-disk configuration trees into one EngineConfiguration: a config directory with
 * per-server measurement setups and an etc directory with shared collector definitions. Server and
 * task calls go only to ConfigDir, and collector ids are the union of both trees. A collector
 * descriptor is read from etc, except for the DefaultConnector, whose config-tree descriptor is
 * merged with the etc class path. Writes of collector descriptors are limited to the
 * DefaultConnector.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.EngineConfiguration;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.plugin.PlugInContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FileBasedEngineConfiguration implements EngineConfiguration {
   private static final Trace trace = Trace.getInstance(FileBasedEngineConfiguration.class);
   private final PlugInContext     plugInContext;
   private final ConfigDir         configDir;
   private final EtcDir            etcDir;

   public FileBasedEngineConfiguration(PlugInContext plugInContext) {
      this.plugInContext = plugInContext;
      this.configDir = new ConfigDir(new File(ConfigManager.getGlobalConfigDirectoryName()));
      // etc is a sibling of the global config directory: for a config directory /opt/app/config,
      // the etc directory is /opt/app/etc.
      this.etcDir = new EtcDir(new File((new File(ConfigManager.getGlobalConfigDirectoryName())).getParentFile(), "etc"));
      trace.log(TraceLevel.DIAGNOSTIC, this, "dirs", new Object[] { "config", this.configDir, "etc", this.etcDir });
   }

   public FileBasedEngineConfiguration() {
      // Same directory layout as the other constructor; getPlugInContext returns null for
      // instances made here.
      this.plugInContext = null;
      this.configDir = new ConfigDir(new File(ConfigManager.getGlobalConfigDirectoryName()));
      this.etcDir = new EtcDir(new File((new File(ConfigManager.getGlobalConfigDirectoryName())).getParentFile(), "etc"));
      trace.log(TraceLevel.DIAGNOSTIC, this, "dirs", new Object[] { "config", this.configDir, "etc", this.etcDir });
   }

   public PlugInContext getPlugInContext() {
      return this.plugInContext;
   }

   public void saveCollectorDescriptor(CollectorID collectorID, MetricsCollectorDescriptor collectorDescriptor) throws PersistenceException {
      //Only the default connector metric files are saved
      if (!"DefaultConnector".equalsIgnoreCase(collectorID.getCollectorName()))
         throw new UnsupportedOperationException("Only DefaultConnector can be written to disk.");
      // The name check runs first, so any other collector throws before anything on disk is
      // touched.
      this.configDir.saveCollectorDescriptor(collectorID, collectorDescriptor);
   }

   public Collection getServerIDs() {
      // The result reflects only server directories under the config tree.
      return this.configDir.getServerIDs();
   }

   public MetricsWorkerThreadDescriptor getTaskDescriptor(ServerID serverID) throws PersistenceException {
      return this.configDir.getTaskDescriptor(serverID);
   }

   public String getTaskDescriptorString(ServerID serverID) throws PersistenceException {
      return this.configDir.getTaskDescriptorString(serverID);
   }

   public void saveTaskDesriptor(ServerID serverID, MetricsWorkerThreadDescriptor taskDescriptor) throws PersistenceException {
      this.configDir.saveTaskDescriptor(serverID, taskDescriptor);
   }

   public void saveTaskDesriptorString(ServerID serverID, String content) throws PersistenceException {
      this.configDir.saveTaskDescriptorString(serverID, content);
   }

   public Collection getCollectorIDs() {
      Set collectorIDs = new HashSet();
      collectorIDs.addAll(this.configDir.getCollectorIDs());
      // A collector defined in both trees appears once when its ids are equal.
      collectorIDs.addAll(this.etcDir.getCollectorIDs());
      return collectorIDs;
   }

   public MetricsCollectorDescriptor getCollectorDescriptor(CollectorID collectorID) throws PersistenceException {
      // The name match ignores case, so "defaultconnector" also takes the merge path.
      if ("DefaultConnector".equalsIgnoreCase(collectorID.getCollectorName()))
         return getDefaultCollectorDescriptor(collectorID);
      // Every other collector is looked up in the etc tree only.
      return this.etcDir.getCollectorDescriptor(collectorID);
   }

   private MetricsCollectorDescriptor getDefaultCollectorDescriptor(CollectorID collectorID) throws PersistenceException {
      MetricsCollectorDescriptor collectorDescriptor = null;
      MetricsCollectorDescriptor etcCollectorDescriptor = null;
      trace.log(TraceLevel.DIAGNOSTIC, this, "collector.descriptor.configdir");
      collectorDescriptor = this.configDir.getCollectorDescriptor(collectorID);
      // Both lookups run every time; the etc result serves either as the fallback or as the source
      // of extra class path.
      etcCollectorDescriptor = this.etcDir.getCollectorDescriptor(collectorID);
      if (collectorDescriptor == null) {
        trace.log(TraceLevel.DIAGNOSTIC, this, "collector.descriptor.etcdir");
        // With no config-tree descriptor, the etc descriptor is returned as is, and it may itself
        // be null.
        return etcCollectorDescriptor;
      }
      //add the etc class path to the config descriptor
      if(etcCollectorDescriptor != null)
        collectorDescriptor.addClassPath(etcCollectorDescriptor.getClassPath());
      // The result is the config-tree descriptor with the etc class path added; when etc has no
      // descriptor, it comes back unchanged.
      return collectorDescriptor;
   }
}
