/*
 * Wraps a directory whose only content of interest is its metrics subdirectory, giving locked,
 * loaded access to the collector ids and descriptors held there. The persistence hooks are empty,
 * so EtcDir keeps no per-entry state of its own. Lock and load only bracket each delegation to the
 * single MetricsDir built in the constructor.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class EtcDir extends DirBasedPersistentObject {
   private final File        dir;
   private final MetricsDir  metricsDir;

   EtcDir(File dir) {
      this.dir = dir;
      // The metrics subdirectory is fixed at construction; for a directory /x/etc it is
      // /x/etc/metrics.
      this.metricsDir = new MetricsDir(new File(dir, "metrics"), null);
   }

   protected File getDir() {
      return this.dir;
   }

   protected void reset0() {
   }
   
   protected void load0(File dir, String file) throws PersistenceException {
   }
   
   protected void adopt0() throws PersistenceException {
   }

   protected void undo0() throws PersistenceException {
   }
   
   public MetricsDir getMetricsDir() throws PersistenceException {
      try {
         lock();
         load();
         return this.metricsDir;
      } finally {
         unlock();
      }
   }

   public Collection getCollectorIDs() {
      try {
         // Copies into a fresh set, so callers get no view of the MetricsDir's own collection.
         Set collectorIDs = new HashSet();
         lock();
         load();
         collectorIDs.addAll(this.metricsDir.getCollectorIDs());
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
         collectorDescriptor = this.metricsDir.getCollectorDescriptor(collectorID);
      } finally {
         unlock();
      }
      return collectorDescriptor;
   }
}
