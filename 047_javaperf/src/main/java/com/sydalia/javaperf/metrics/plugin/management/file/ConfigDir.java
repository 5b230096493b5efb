/*
 * Keeps an index of the per-server subdirectories of a configuration directory and routes server
 * and collector requests to the matching ServerDir. During a load, each directory entry is passed
 * to load0, which stages a ServerDir only for subdirectories that contain a measurements.xml file.
 * adopt0 then replaces the live map with the staged one, and undo0 discards the staging. Each
 * public accessor takes the lock, calls load, reads the live map and unlocks in a finally block,
 * so lookups see the last adopted set of servers.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ConfigDir extends DirBasedPersistentObject {
   private final File                 dir;
   /**
    * Live map keyed by ServerID and read by the accessors; it changes only in adopt0.
    */
   private final Map                  serverDirByServerID          = new HashMap();
   /**
    * Staging map filled during a load; reset0 and undo0 clear it, and adopt0 copies it into the
    * live map.
    */
   private final Map                  unadoptedServerDirByServerID = new HashMap();

   private static final Trace         trace                        = Trace.getInstance(ConfigDir.class);

   ConfigDir(File dir) {
      this.dir = dir;
   }

   protected File getDir() {
      return this.dir;
   }

   protected void reset0() {
      this.unadoptedServerDirByServerID.clear();
   }

   protected void load0(File dir, String file) throws PersistenceException {
      File serverDirFile = new File(dir, file);
      // Entries without a measurements.xml file, including plain files, are skipped and never
      // become servers.
      if ((new File(serverDirFile, "measurements.xml")).exists())
         adopt(dir, file);
   }

   private void adopt(File dir, String file) {
      try {
         trace.log(TraceLevel.DEBUG, this, "adopt", new File(dir, file));
         // The directory name is the server id. An existing ServerDir from the live map is reused,
         // so a reload keeps the same object and its cached state for a server that is still
         // present.
         ServerDir serverDir = (ServerDir) this.serverDirByServerID.get(new ServerID(file));
         if (null == serverDir)
            serverDir = new ServerDir(new File(dir, file), file);
         this.unadoptedServerDirByServerID.put(new ServerID(file), serverDir);
      } catch (Throwable t) {
         trace.log(TraceLevel.DEBUG, this, "ignored", t);
      }
   }

   protected void adopt0() throws PersistenceException {
      // Clearing before copying removes servers whose directory has disappeared since the previous
      // load.
      this.serverDirByServerID.clear();
      this.serverDirByServerID.putAll(this.unadoptedServerDirByServerID);
   }

   protected void undo0() throws PersistenceException {
      this.unadoptedServerDirByServerID.clear();
   }

   public Collection getServerIDs() throws PersistenceException {
      try {
         // A fresh set is returned, so callers can change it without touching the map.
         Set serverIDs = new HashSet();
         lock();
         load();
         Iterator serverDirIterator = this.serverDirByServerID.values().iterator();
         while (serverDirIterator.hasNext()) {
            ServerDir serverDir = (ServerDir) serverDirIterator.next();
            serverIDs.add(serverDir.getServerID());
         }
         return serverIDs;
      } finally {
         unlock();
      }
   }

   public MetricsWorkerThreadDescriptor getTaskDescriptor(ServerID serverID) throws PersistenceException {
      MetricsWorkerThreadDescriptor taskDescriptor = null;
      try {
         lock();
         load();
         // Returns null when no loaded directory matches the server id.
         ServerDir serverDir = (ServerDir) this.serverDirByServerID.get(serverID);
         if (null != serverDir)
            taskDescriptor = serverDir.getTaskDescriptor();
      } finally {
         unlock();
      }
      return taskDescriptor;
   }

   public String getTaskDescriptorString(ServerID serverID) throws PersistenceException {
      String taskDescriptor = null;
      try {
         lock();
         load();
         ServerDir serverDir = (ServerDir) this.serverDirByServerID.get(serverID);
         if (null != serverDir)
            taskDescriptor = serverDir.getTaskDescriptorString();
      } finally {
         unlock();
      }
      return taskDescriptor;
   }

   public void saveTaskDescriptorString(ServerID serverID, String content) throws PersistenceException {
      try {
         lock();
         load();
         // Precondition: serverID must match a server directory found by the last load, because
         // the lookup result is used directly.
         ServerDir serverDir = (ServerDir) this.serverDirByServerID.get(serverID);
         serverDir.saveTaskDescriptorString(content);
      } finally {
         unlock();
      }
   }

   public void saveTaskDescriptor(ServerID serverID, MetricsWorkerThreadDescriptor taskDescriptor) throws PersistenceException {
      try {
         lock();
         load();
         // Same precondition as in saveTaskDescriptorString: the server id must match a loaded
         // directory.
         ServerDir serverDir = (ServerDir) this.serverDirByServerID.get(serverID);
         serverDir.saveTaskDescriptor(taskDescriptor);
      } finally {
         unlock();
      }
   }

   public Collection getCollectorIDs() {
      try {
         Set collectorIDs = new HashSet();
         lock();
         load();
         Iterator serverDirIterator = this.serverDirByServerID.values().iterator();
         while (serverDirIterator.hasNext()) {
            ServerDir serverDir = (ServerDir) serverDirIterator.next();
            // Ids reported by several servers collapse into one set entry when they are equal.
            collectorIDs.addAll(serverDir.getCollectorIDs());
         }
         return collectorIDs;
      } finally {
         unlock();
      }
   }

   public MetricsCollectorDescriptor getCollectorDescriptor(CollectorID collectorID) throws PersistenceException {
      MetricsCollectorDescriptor collectorDescriptor = null;
      try {
         lock();
         load();
         ServerID serverID = collectorID.getServerID();
         // A collector id without a server id yields null without any directory lookup.
         if (serverID != null) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "collector.descriptor.serverid", new Object[] { serverID });
            ServerDir serverDir = (ServerDir) this.serverDirByServerID.get(serverID);
            if (null != serverDir)
               collectorDescriptor = serverDir.getCollectorDescriptor(collectorID);
            else
               trace.log(TraceLevel.DIAGNOSTIC, this, "collector.descriptor.serverdir.null");
         }
      } finally {
         unlock();
      }
      return collectorDescriptor;
   }

   public ServerDir getServerDirByServerID(ServerID id) {
      // Reads the live map without locking or loading, so it reflects only what the last load
      // adopted.
      return (ServerDir) this.serverDirByServerID.get(id);
   }

   public void saveCollectorDescriptor(CollectorID collectorID, MetricsCollectorDescriptor collectorDescriptor) throws PersistenceException {
      try {
         lock();
         load();
         // The collector id's server id selects the directory, so it must name a loaded server.
         ServerDir serverDir = (ServerDir) this.serverDirByServerID.get(collectorID.getServerID());
         serverDir.saveCollectorDescriptor(collectorID, collectorDescriptor);
      } finally {
         unlock();
      }
   }
}
