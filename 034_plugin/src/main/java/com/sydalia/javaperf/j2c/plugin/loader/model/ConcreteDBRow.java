package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.sts.StsDataManager;

import java.util.Arrays;

/**
 * An implementation of a DBRow, represents
 * a single line in a DB table
 */
public class ConcreteDBRow implements DBRow {

  private Validator[] validators;
  private String[] rowData;
  private String tableName;

  // trace logs
  private static final Trace trace = Trace.getInstance(ConcreteDBRow.class);

  /**
   * Constructor
   */
  ConcreteDBRow(String[] rowData, Validator[] validators, String tableName){
    this.rowData = rowData;
    this.validators = validators;
    this.tableName = tableName;
  }

  /**
   * Update the value of a DB row
   */
  public void setValue(int column, String value) {
    // The column index selects both the slot and its validator, so the validator array must be at
    // least as long as the row; an index past either throws.
    rowData[column] = validators[column].validate(value);
  }

  /**
   * Write data into DataManager
   */
  public void writeData(StsDataManager stsDataManager, String instanceID, long timeslice) throws Exception {
    try {
      // Logs the failing row and rethrows unchanged, so callers still see the original exception.
      stsDataManager.addActivityRecord(tableName, instanceID, timeslice, rowData);
     } catch (Exception pse) {
      trace.log(TraceLevel.ERROR, "Failed to process " + getTableName() + " row: " + getRowDataPrintable());
      throw pse;
    }
  }


  /**
   * Overloaded method to write data
   */
  public void writeData(StsDataManager stsDataManager, int instanceIDInt, long timeslice,boolean firstCall) throws Exception {
    // Only the first row names the table; later rows go to the last table added, so rows of
    // different tables must not interleave.
    if(firstCall){
      stsDataManager.addActivityRecord(tableName, instanceIDInt, timeslice, rowData);
    }else{
      stsDataManager.addRecordForLastTable(instanceIDInt, timeslice, rowData);
    }
  }

  /**
   * Returns array of Validators,
   * this validator is used to validate the data
   */
  protected Validator[] getValidators() {
    return validators;
  }

  /**
   * Returns array of row data
   */
  protected String[] getRowData() {
    return rowData;
  }

  /**
   * Returns the name of the table
   */
  protected String getTableName() {
    return tableName;
  }

  /**
   * Prints row data from rowData array as a string
   */
  protected String getRowDataPrintable() {
    // Row data shown as a list, for error messages.
    return Arrays.asList(getRowData()).toString();
  }

  public void print(Trace trace) {
    print(trace, TraceLevel.VERBOSE);
  }

  /**
   * Print content of rowData as a String
   */
  public void print(Trace trace, TraceLevel traceLevel) {
    trace.log(traceLevel, Arrays.asList(getRowData()).toString());
  }
}
