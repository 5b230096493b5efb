package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.sts.StsDataManager;

public interface DBRow {
  /*
   * This method sets the value in the DBRow
   * If the TableDefinition of the DBRow has a Validatior in place,
   * then the validated value is saved instead.
   */
  public void setValue(int column, String value);

  /*
   * Write the data to the StsDataManager
   */
  public void writeData(StsDataManager stsDataManager, String instanceID, long timeslice) throws Exception;

  /**
   * Overloaded method to write data
   *
   * This method will be called for every DBRow.
   * The first time it is called for the first record of a table, the parameter firstCall is true.
   * The implementation uses it to choose how the record is added to the StsDataManager
   */
  public void writeData(StsDataManager stsDataManager, int instanceIDInt, long timeslice, boolean firstCall) throws Exception;

  public void print(Trace trace);
  public void print(Trace trace, TraceLevel traceLevel);
}
