/*
 * A do-nothing DBRow shared as one lazily created instance. DimensionTableDefinition returns it
 * for a hash it has already seen when caching is on, so values set on it and writes to it are
 * discarded.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.sts.StsDataManager;

public class NullDBRow implements DBRow {

  private static NullDBRow instance = null;

  private NullDBRow() {
  }

  public static NullDBRow getInstance() {
    if (instance == null) {
      instance = new NullDBRow();
    }
    return instance;
  }

  public void setValue(int column, String value) {
  }

  public void writeData(StsDataManager stsDataManager, String instanceID, long timeslice) throws Exception {
  }

  public void writeData(StsDataManager stsDataManager, int instanceIDInt, long timeslice,boolean firstCall) throws Exception {
  }

  public void print(Trace trace, TraceLevel traceLevel) {
    // Always logs at VERBOSE, whatever level is passed.
    trace.log(TraceLevel.VERBOSE, "[Null DB Row]");
  }

  public void print(Trace trace) {
    print(trace, TraceLevel.VERBOSE);
  }
}
