package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.SQLHashTable;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.SQLStatTable;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * This class represent DB handler dedicated to populating data
 * specific to SQL exit point
 */
public class SQLInvocationDBHandle extends ExitPointInvocationDBHandle {

  private static final Trace trace = Trace.getInstance(SQLInvocationDBHandle.class);

  /*
   * Invocation type value for SQL exit points
   */
  public static final String SQL_INVOCATION_TYPE = "SQL";

  /*
   * The columns of rows in the various sts to be populated
   */
  private DBRow sqlHashRow = null;
  private DBRow sqlStatRow = null;

  // make sure the table definitions are registered
  static {
    SQLHashTable.defineTable();
    SQLStatTable.defineTable();
  }

  /**
   * Constructor for SQLInvocationDBHandle.
   * By default, sets type to a constant value of SQL
   */
  public SQLInvocationDBHandle(DataLoader loader){
		this(loader,null);
	  }

  public SQLInvocationDBHandle(DataLoader loader,String hash){
	super(loader,hash);
	// These rows are added next to the ones the superclass constructor creates; clearFromDB must
	// remove both sets.
	this.sqlHashRow = this.loader.createTableRow("PW_JESH_SQL_HASH", hash);
    this.sqlStatRow = this.loader.createTableRow("PW_JESS_SQL_STAT_S", hash);
    // Set last, after the rows exist, so an overriding setter that writes rows would find them
    // non-null.
    this.setType(SQL_INVOCATION_TYPE);
  }


  public void clearFromDB() {
    // Superclass rows are removed first, then the SQL rows; each handle owns only the rows it
    // created.
    super.clearFromDB();
    this.loader.removeTableRow("PW_JESH_SQL_HASH", sqlHashRow);
    this.loader.removeTableRow("PW_JESS_SQL_STAT_S", sqlStatRow);
  }

  /**
   * Set SQL name hash
   */
  public void setNameHash(String value){
    // Each override writes the superclass columns first and then mirrors the value into the SQL
    // rows.
    super.setNameHash(value);
    sqlHashRow.setValue(0, value);
    // The name hash goes to two places: column 0 of the hash row and column 4 of the stat row.
    sqlStatRow.setValue(4, value);
  }

  /**
   * Set the operation name for the invocation
   */
  public void setName(String value) {
    super.setName(value);
    sqlHashRow.setValue(1, value);
  }

  /**
   * Set context hash
   */
  public void setContextHash (String value){
    super.setContextHash(value);
    sqlStatRow.setValue(3, value);
  }

  /**
   * Set the invocation number per time-slice
   */
  public void setInvocationCount(long value) {
    super.setInvocationCount(value);
    sqlStatRow.setValue(10, Long.toString(value));
  }

  /**
   * Set max time consumed for the invocation
   */
  public void setMaxServiceTime(long value) {
    super.setMaxServiceTime(value);
    // Durations are passed through DataLoader.alignDuration before being stored as text, as with
    // the service time below.
    sqlStatRow.setValue(9, DataLoader.alignDuration(value).toString());
  }

  /**
   * Set total time consumed for the invocation
   */
  public void setServiceTime(long value) {
    super.setServiceTime(value);
    sqlStatRow.setValue(8, DataLoader.alignDuration(value).toString());
  }

  /**
   * Set depth
   */
  public void setDepth(int value) {
    super.setDepth(value);
    sqlStatRow.setValue(11, Integer.toString(value));
  }

  /**
   * Set instance id
   */
  public void setInstanceID(String value) {
    super.setInstanceID(value);
    sqlStatRow.setValue(0, value);
  }

  /**
   * Set time value
   */
  public void setTimestamp(String formattedTimestamp) {
      super.setTimestamp(formattedTimestamp);
      sqlStatRow.setValue(1, formattedTimestamp);
  }

  /**
   * Set Timeslice size
   */
  public void setTimesliceSize(String value){
      super.setTimesliceSize(value);
      sqlStatRow.setValue(2, value);
  }

  /**
   * Set DBType
   */
  public void setDBType(String value){
      // Columns 5, 6, 7, 12 and 13 exist only in the SQL stat row, so these setters do not call
      // super.
      sqlStatRow.setValue(5, value);
  }
 
  /**
   * Set ServerName
   */
  public void setServerName(String value){
      sqlStatRow.setValue(6, value);
  }
  
  /**
   * Set DBName
   */
  public void setDBName(String value){
      sqlStatRow.setValue(7, value);
  }
  
  /**
   * Set DB Instance ID
   */
  public void setDBInstanceId(String value){
      sqlStatRow.setValue(12, value);
  }

  /**
   * Set destinationHash
   */
  public void setDestinationHash(String destinationHash){
    sqlStatRow.setValue(13, destinationHash);
    // The level check keeps the string concatenation from running when debug tracing is off.
    if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
      trace.log(TraceLevel.DEBUG, this, "setDestinationHash() set done for for PW_JESS_SQL_STAT_S:"+destinationHash);      
    }
    super.setDestinationHash(destinationHash);
  }
  
  public String toString(){
    return new StringBuffer(super.toString()).append("\n").append("sqlHashRow:").append(sqlHashRow).append("\n").append("sqlStatRow:").append(sqlStatRow).toString();
  }
}
