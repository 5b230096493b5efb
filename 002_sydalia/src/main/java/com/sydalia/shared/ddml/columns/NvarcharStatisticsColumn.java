/*
 * Gives an NVARCHAR column the statistics-table type and last-level values by delegating to a
 * StatisticsColumn made from the same element.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class NvarcharStatisticsColumn
extends NvarcharColumn
implements StatisticableColumn
{
  StatisticsColumn statisticsColumn;

  public NvarcharStatisticsColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }

  public void validate(Element column)
  {
    // validate must set this before getType or getLastLevelLiteral is called, since both
    // dereference it.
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
