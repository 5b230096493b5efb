/*
 * Attaches statistics-table metadata to a NUMBER column through a StatisticsColumn built from the
 * same element, and forwards type and last-level queries to it.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class NumberStatisticsColumn
extends NumberColumn
implements StatisticableColumn
{
  StatisticsColumn statisticsColumn;

  public NumberStatisticsColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }

  public void validate(Element column)
  {
    // This is built before the superclass validation runs. The forwarding getters throw
    // NullPointerException if validate was never called.
    statisticsColumn = new StatisticsColumn(column);
    super.validate(column);
    statisticsColumn.validate(column);
    if (! statisticsColumn.isValid()) valid = false;
  }

  public String getLastLevelLiteral() {
    // applicable to columns of statistics tables
    return statisticsColumn.getLastLevelLiteral();
  }

  public String getType() {
    // applicable to columns of statistics tables
    return statisticsColumn.getType();
  }

}
// EOF
