/*
 * Turns a group descriptor into a list of Measurement objects, one for each measurement descriptor
 * and in the descriptor's order, all tied to the given worker thread. Building a group has a side
 * effect, because each new Measurement registers itself with the collector it finds.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.plugin.management.GroupDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MeasurementDescriptor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class Group {
  private static final Trace trace = Trace.getInstance(Group.groupClass == null ? (Group.groupClass = loadClass("com.sydalia.javaperf.metrics.plugin.Group")) : Group.groupClass);
  private final GroupDescriptor groupDescriptor;
  private final List measurements = new LinkedList();

  /**
   * 
   * @param task MetricsWorkerThread
   */
  Group(MetricsWorkerThread task, GroupDescriptor groupDescriptor) {
    this.groupDescriptor = groupDescriptor;
    
    trace.log(TraceLevel.DIAGNOSTIC, this, "group.new", new Object[]{"name", groupDescriptor.getGroupName()});

    List measurementDescriptors = groupDescriptor.getMeasurementDescriptors();

    // A null descriptor list leaves the group with no measurements instead of failing.
    if(measurementDescriptors != null) {
      for(Iterator measurementDescriptorIter = measurementDescriptors.iterator(); measurementDescriptorIter.hasNext(); ) {
        MeasurementDescriptor measurementDescriptor = (MeasurementDescriptor)measurementDescriptorIter.next();
        
        // Each Measurement looks up its collector on the worker and registers with it, so it takes
        // effect before the group is returned.
        Measurement measurement = new Measurement(task, measurementDescriptor);
        
        measurements.add(measurement);
      }
    }
  }

  /**
   * 
   * @return String
   */
  String getGroupName() {
    return groupDescriptor.getGroupName();
  }

  /**
   * 
   * @return List
   */
  List getMeasurements() {
    // Returns the internal list itself, not a copy.
    return measurements;
  }

  // Resolves a class by name, failing with NoClassDefFoundError when it is missing.
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cause) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
    }
  }

  static Class groupClass;
}
