package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.CounterDetailsTable;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.CounterStatTable;

import java.math.BigDecimal;

/**
 * This class represent DB handler for
 * metrics events
 */
public class MetricDBHandle extends DBHandle {

  /*
   * The columns of row in sts to be populated
   */
  private DBRow countersStatRow;
  private DBRow countersDetailsRow;

  // make sure the table definitions are registered
  static {
    CounterStatTable.defineTable();
    CounterDetailsTable.defineTable();
  }

  /**
   * Constructor
   */
  public MetricDBHandle(DataLoader loader){
	this(loader, null);
  }

  /**
   * Constructor with hash
   */
  public MetricDBHandle(DataLoader loader, String hash) {
      super(loader);
      // Both rows are created through the loader under their table names; clearFromDB removes them
      // by the same names, so the strings must stay in step.
      countersStatRow = this.loader.createTableRow("PW_JECS_COUNTERS_STAT_S", hash);
      countersDetailsRow = this.loader.createTableRow("PW_JECO_COUNTER_DETAILS", hash);
  }

  /**
   * Clear from DB
   */
  public void clearFromDB() {
      // Removes both rows this handle created, so nothing set on them is written afterwards.
      this.loader.removeTableRow("PW_JECS_COUNTERS_STAT_S", countersStatRow);
      this.loader.removeTableRow("PW_JECO_COUNTER_DETAILS", countersDetailsRow);
  }

  /**
   * Set timestamp
   */
  public void setTimestamp(String formattedTimestamp) {
      countersStatRow.setValue(1, formattedTimestamp);
  }

  /**
   * Set instance id
   */
  public void setInstanceID(String value) {
      countersStatRow.setValue(0, value);
  }

  /**
   * Set hash
   */
  public void setHash(String value) {
      // The hash is shared by both rows: column 3 of the stat row and column 0 of the details row.
      countersStatRow.setValue(3, value);
      countersDetailsRow.setValue(0, value);
  }

  /**
   * Set category
   */
  public void setCategory(String value) {
      countersDetailsRow.setValue(1, value);
  }

  /**
   * Set description
   */
  public void setDescription(String value) {
      countersDetailsRow.setValue(3, value);
  }

  /**
   * Set original name
   */
  public void setCounterOrigName(String value) {
      countersDetailsRow.setValue(2, value);
  }

  /**
   * Set datasource
   */
  public void setDatasource(String value) {
      countersStatRow.setValue(4, value);
  }

  /**
   * Set Value
   */
  public void setValue(BigDecimal value) {
      // A single value fills average (5), maximum (6) and minimum (7) alike; the separate setters
      // below overwrite one column each.
      countersStatRow.setValue(5, value.toString());
      countersStatRow.setValue(6, value.toString());
      countersStatRow.setValue(7, value.toString());
  }

  /**
   * Set Average Value
   */
  public void setAvgValue(BigDecimal value) {
      // Column 5 holds the average; setValue also writes it, so call this after setValue to keep a
      // distinct average.
      countersStatRow.setValue(5, value.toString());
  }

  /**
   * Set Minimum Value
   */
  public void setMinValue(BigDecimal value) {
      countersStatRow.setValue(7, value.toString());
  }

  /**
   * Set Max Value
   */
  public void setMaxValue(BigDecimal value) {
      countersStatRow.setValue(6, value.toString());
  }

  /**
   * Set Timeslice size
   */
  public void setTimesliceSize(String value){
      countersStatRow.setValue(2, value);
  }
}
