/*
 * Collects the rows created for one table definition and writes or traces them together. Rows come
 * from the definition, which may hand back the shared NullDBRow, and are kept in creation order
 * until removed. Writing first registers the table through the definition. It then passes each row
 * the parsed numeric instance ID, with firstCall true only for the first row.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.sts.StsDataManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Table {

  private TableDefinition tableDefinition;
  private List rows = new ArrayList();

  Table(TableDefinition tableDefinition) {
    this.tableDefinition = tableDefinition;
  }

  /*
   * Create a row for the table according to the TableDefinition
   */
  public DBRow createRow(String hash) {
    DBRow row = this.tableDefinition.createRow(hash);
    this.rows.add(row);
    return row;
  }

  public void removeRow(DBRow row) {
    this.rows.remove(row);
  }

  /*
   * Write the data of all the rows in this Table (if any)
   */
  public void writeData(StsDataManager stsDataManager, String instanceID, long timeslice) throws Exception {
    // An empty table writes nothing, not even its definition.
    if (this.rows.size() > 0) {
      this.tableDefinition.writeData(stsDataManager, instanceID, timeslice);
      Iterator rowsItr = this.rows.iterator();
      boolean firstCall = true;
      // instanceID must parse as a decimal int. Otherwise NumberFormatException is thrown after
      // the definition has been written but before any row is written.
      int instanceIdInt = Integer.parseInt(instanceID);
      while (rowsItr.hasNext()) {
        ((DBRow)rowsItr.next()).writeData(stsDataManager, instanceIdInt, timeslice,firstCall);
        if(firstCall){
          firstCall = false;
        }
      }
    }
  }

  public void print(Trace trace) {
    print(trace, TraceLevel.VERBOSE);
  }

  public void print(Trace trace, TraceLevel traceLevel) {
    Trace tableTrace = Trace.getInstance(trace.getSubsystem() + "." + this.tableDefinition.getTableName());

    if (tableTrace.isTraceLevelEnabled(traceLevel)) {
      this.tableDefinition.print(tableTrace, traceLevel);
      Iterator rowsIterator = this.rows.iterator();
      while (rowsIterator.hasNext()) {
        DBRow row = (DBRow)rowsIterator.next();
        row.print(tableTrace, traceLevel);
      }
    }
  }
}
