/*
 * Reads one collector configuration XML file into a MetricsCollectorDescriptor and writes a
 * descriptor back to that file. Each parse starts in processXMLBegin with a new descriptor whose
 * change status is that of this file object, and the inherited parsing fills it in.
 * getCollectorDescriptor loads before returning that descriptor, while saveCollectorDescriptor
 * writes under the lock and then caches a copy.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLUtilities;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableMetricsCollectorDescriptor;

import java.io.File;
import java.io.FileWriter;

class MetricsCollectorConfigurationFile extends MetricsCollectorLoader {
   MetricsCollectorConfigurationFile(File file) {
      this.file = file;
   }

   protected File getFile() {
      return this.file;
   }

   /**
    * Writes nothing; saveCollectorDescriptor does its own XML output.
    */
   protected void write(XMLWriter writer) {
   }

   protected void processXMLBegin() {
      this.collectorDescriptor = new MutableMetricsCollectorDescriptor() {
         private static final long serialVersionUID = 1L;

         public boolean isChanged() {
            return MetricsCollectorConfigurationFile.this.isChanged();
         }
      };
      // The collector home is the file's directory: for /a/b/collector.xml it is /a/b.
      this.collectorDescriptor.setCollectorHome(this.file.getParentFile());
   }

   protected void processXMLEnd() {
      super.processXMLEnd();
   }

   public MetricsCollectorDescriptor getCollectorDescriptor() throws PersistenceException {
      load();
      return this.collectorDescriptor;
   }

   /**
    * The file is created first so the lock and writer have a target. After writing, the cached
    * descriptor is a copy of what was saved. Any failure is passed on to the caller.
    */
   public void saveCollectorDescriptor(final MetricsCollectorDescriptor collectorDescriptor) throws PersistenceException {
      try {
         lock();
         getFile().createNewFile();
         XMLUtilities.write(new XMLGenerator() {
            public void generateXML(XMLWriter out) {
               // Serialises the descriptor passed in, not the cached one.
               XMLCodec.save(collectorDescriptor, out);
            }
         }, new FileWriter(getFile()));
  
         this.collectorDescriptor = new MutableMetricsCollectorDescriptor(collectorDescriptor) {
            public boolean isChanged() {
               return MetricsCollectorConfigurationFile.this.isChanged();
            }
         };
      } catch (Throwable t) {
         // A PersistenceException passes through unchanged; anything else, including errors, is
         // wrapped in one.
         if (t instanceof PersistenceException) {
            throw (PersistenceException) t;
         }
         throw new PersistenceException(t);
      } finally {
         unlock();
      }
   }
}
