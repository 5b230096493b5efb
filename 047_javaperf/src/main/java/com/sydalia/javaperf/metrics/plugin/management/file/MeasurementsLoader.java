/*
 * Builds a task descriptor from a measurements XML file by reacting to the parser's path
 * callbacks. Element starts create a fresh collector reference, group or measurement, and value
 * callbacks fill in their fields and parameters. The callback for a collector, group or
 * measurement path itself attaches the object built since its start to its parent: a measurement
 * goes to the current group, and groups and collectors go to the task. Subclasses must set
 * taskDescriptor before parsing, because the root element writes its enabled flag into it.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.persistence.XMLFileBasedPersistentObject;
import com.sydalia.javaperf.metrics.plugin.management.MutableGroupDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableMeasurementDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableTaskDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

import org.xml.sax.Attributes;

public abstract class MeasurementsLoader extends XMLFileBasedPersistentObject {
   protected MutableTaskDescriptor.MutableCollectorReference collectorReference;
   protected MutableGroupDescriptor     groupDescriptor;
   protected MutableMeasurementDescriptor   measurementDescriptor;
   /**
    * Set for each parameter from its encrypted attribute, and cleared by resetParameter once the
    * value has been stored.
    */
   protected boolean          encrypted;
   protected boolean          passwordRequired = false;
   /**
    * Holds the most recent parameter name until the matching value arrives.
    */
   protected String           name             = "";
   private static final Trace trace            = Trace.getInstance(MeasurementsLoader.class);
   private ServerID           serverid;
   protected MutableTaskDescriptor taskDescriptor;

   protected void processXMLContext(String context, Attributes attrs) {
      if (context.equalsIgnoreCase("/measurements/collector"))
         this.collectorReference = new MutableTaskDescriptor.MutableCollectorReference();
      else if (context.equalsIgnoreCase("/measurements/group"))
         this.groupDescriptor = new MutableGroupDescriptor();
      else if (context.equalsIgnoreCase("/measurements/group/measurement"))
         this.measurementDescriptor = new MutableMeasurementDescriptor();
      // Boolean.valueOf yields false for a missing attribute or any value other than "true", so a
      // root element without enabled="true" disables the task.
      if (context.equalsIgnoreCase("/measurements"))
         this.taskDescriptor.setEnabled(Boolean.valueOf(attrs.getValue("enabled")));
      else if (context.equalsIgnoreCase("/measurements/collector/parameter"))
         this.encrypted = Boolean.valueOf(attrs.getValue("encrypted"));
   }

   protected void processXMLAttribute(String context, String name, String value) {
   }

   protected void processXMLValue(String context, String value) {
      if (context.equalsIgnoreCase("/measurements/collector/name"))
         this.collectorReference.setCollectorName(value);
      else if (context.equalsIgnoreCase("/measurements/collector/type"))
         this.collectorReference.setCollectorType(value);
      else if (context.equalsIgnoreCase("/measurements/collector/version"))
         this.collectorReference.setCollectorVersion(value);
      else if (context.equalsIgnoreCase("/measurements/collector/parameter/name"))
         this.name = value;
      else if (context.equalsIgnoreCase("/measurements/collector/parameter/value")) {
         String finalValue = value;
         // Encrypted values are decoded through XMLCodec before storage, and the encrypted flag is
         // still passed on to the parameter set.
         if (this.encrypted)
         {
        	finalValue = XMLCodec.decrypt(value);
         }
         // passwordRequired is read from the raw text, so it is true only for "true" in any case.
         if(name.equals("passwordRequired"))
        	 passwordRequired = new Boolean(value);
         // For a parameter named password, the stored value becomes the second decryption of the
         // raw text, replacing any XMLCodec result. If that decryption fails, the error is logged
         // and an empty string is stored.
         if(name.equals("password"))
         {
        	 try {
				finalValue = new I3Encrypt().decrypt(value);
				 trace.log(TraceLevel.DEBUG, "password decrypted");
			} catch (PssInternalException e) {
				trace.log(TraceLevel.ERROR, "Error decrypting password", e);
				finalValue = "";
			}
         }
         // Stores the value under the pending name, and the encrypted flag travels with it.
         this.collectorReference.getMutableParameters().setString(this.name, finalValue , this.encrypted);
         // Resetting here means the next parameter starts with no name and unencrypted unless its
         // own element says otherwise.
         resetParameter();
      }
      else if (context.equalsIgnoreCase("/measurements/group/measurement/parameter/name"))
         this.name = value;
      else if (context.equalsIgnoreCase("/measurements/group/measurement/parameter/value")) {
         String finalValue = value;
         // Measurement parameters get only the XMLCodec decoding, without the password handling.
         if (this.encrypted)
        	finalValue = XMLCodec.decrypt(value);
         this.measurementDescriptor.getMutableParameters().setString(this.name, finalValue, this.encrypted);
         resetParameter();
      } else if (context.equalsIgnoreCase("/measurements/group/name"))
         this.groupDescriptor.setGroupName(value);
      else if (context.equalsIgnoreCase("/measurements/group/measurement/metric-name"))
         this.measurementDescriptor.setMetricName(value);
      else if (context.equalsIgnoreCase("/measurements/group/measurement/collector-name"))
         this.measurementDescriptor.setCollectorName(value);
      else if (context.equalsIgnoreCase("/measurements/group/measurement/unit-type"))
         this.measurementDescriptor.setUnitType(value);
      else if (context.equalsIgnoreCase("/measurements/group/measurement/description"))
         this.measurementDescriptor.setDescription(value);
      else if (context.equalsIgnoreCase("/measurements/group/measurement/enabled"))
         this.measurementDescriptor.setEnabled(Boolean.valueOf(value));
      else if (context.equalsIgnoreCase("/measurements/collector"))
         this.taskDescriptor.addCollectorReference(this.collectorReference);
      else if (context.equalsIgnoreCase("/measurements/group"))
         this.taskDescriptor.addGroupDescriptor(this.groupDescriptor);
      else if (context.equalsIgnoreCase("/measurements/group/measurement"))
         this.groupDescriptor.addMeasurementDescriptor(this.measurementDescriptor);
   }

   protected void setServerID(ServerID id) {
      this.serverid = id;
   }

   protected void processXMLEnd() {
   }

   private void resetParameter() {
      // The name returns to empty, its initial value.
      this.name = "";
      this.encrypted = false;
   }
}
