/*
 * Adds statistics-table metadata to an INTEGER column by pairing it with a StatisticsColumn built
 * from the same element, and forwards type and last-level queries to that object.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class IntegerStatisticsColumn
extends IntegerColumn
implements StatisticableColumn
{
  StatisticsColumn statisticsColumn;

  public IntegerStatisticsColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }

  public void validate(Element column)
  {
    // getType and getLastLevelLiteral dereference this field, so validate must run before either
    // is called.
    statisticsColumn = new StatisticsColumn(column);
    super.validate(column);
    statisticsColumn.validate(column);
    if (! statisticsColumn.isValid())
      valid = false;
  }

  public String getType() {
    // applicable to columns of statistics tables
    return statisticsColumn.getType();
  }

  public String getLastLevelLiteral() {
    return statisticsColumn.getLastLevelLiteral();
  }

}
// EOF
