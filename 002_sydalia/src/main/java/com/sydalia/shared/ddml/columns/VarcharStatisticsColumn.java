/*
 * Adds statistics attributes to a VARCHAR column by delegating them to a StatisticsColumn built
 * during validate. The column is valid only if both the VARCHAR checks and the statistics checks
 * pass. getType and getLastLevelLiteral need validate to have run first, since statisticsColumn is
 * null until then.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * The VarcharStatisticsColumn class extends VarcharColumn with statistics specific attributes
 */
public class VarcharStatisticsColumn extends VarcharColumn implements StatisticableColumn
{
  StatisticsColumn statisticsColumn;
  
  public VarcharStatisticsColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }
  
  public void validate(Element column)
  {
    statisticsColumn = new StatisticsColumn(column);
    super.validate(column);
    statisticsColumn.validate(column);
    if(!statisticsColumn.isValid()) valid = false;
  }
  
  public String getType()
  {
    return statisticsColumn.getType();
  }
  
  public String getLastLevelLiteral()
  {
    return statisticsColumn.getLastLevelLiteral();
  }
  
}
