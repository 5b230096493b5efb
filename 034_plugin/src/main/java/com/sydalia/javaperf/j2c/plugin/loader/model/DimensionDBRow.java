/*
 * Represents a row of a dictionary (dimension) table. It keeps the hash it was created for. When
 * it is written through the string instance-ID overload, the row goes to the data manager as a
 * dictionary record keyed by its first column. The four-argument write overload is inherited from
 * ConcreteDBRow.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;

public class DimensionDBRow extends ConcreteDBRow {

  // hash code the row was created for
  private String hash;
  private static final Trace trace = Trace.getInstance(DimensionDBRow.class);

  DimensionDBRow(String[] rowData, Validator[] validators, String tableName, String hash) {
    super(rowData, validators, tableName);
    this.hash = hash;
  }

  /**
   * Writing the data for one row
   */
  public void writeData(StsDataManager stsDataManager, String instanceID, long timeslice) throws PssInternalException {
    try {
      // The first column must hold a decimal long: "42" gives key 42. A null or non-numeric value
      // throws, and the Throwable branch logs that and wraps it in PssInternalException.
      stsDataManager.addDictionaryRecord(getTableName(), timeslice, getRowData(), Long.parseLong(getRowData()[0]));
    } catch (PssInternalException pse) {
      trace.log(TraceLevel.ERROR, "Failed to process " + getTableName() + " row: " + getRowDataPrintable());
      throw pse;
    } catch (Throwable t) {
      trace.log(TraceLevel.ERROR, "Failed to process " + getTableName() + " row: " + getRowDataPrintable());
      throw new PssInternalException(t);
    }
  }
}
