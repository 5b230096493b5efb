/*
 * Table report that adds optional object-type and minimum-blocks lines to the opening page, then
 * builds the main data source from the report results.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.util.Map;

public class TableReport extends JasperReport
{
  protected static final String objectTypeParam = "obj_type";
  protected static final String minBlocksParam  = "min_blocks";

  public TableReport( String repName )
  {
    super( repName );
  }

  public void setParameters(Map<String, Object> params) {
    super.setParameters(params);
  }

  protected void buildDataSource()
      throws RepGenException
  {
    super.buildDataSource();

    // Each line is added only when its parameter is present, as the dictionary text filled with
    // the parameter value.
    String objectType = getParameterValue( objectTypeParam );
    if (objectType != null)
    {
      addToOpenPageDataSource( repDict.get("${ObjType}", repParameters, new Object[] {objectType}) );
    }
    String minBlocks = getParameterValue( minBlocksParam );
    if (minBlocks != null)
    {
      addToOpenPageDataSource( repDict.get("${MinBlocks}", repParameters, new Object[] {minBlocks}) );
    }

    mainDataSource = new ReportDataSource( reportResults, getResultDataSourceFields(1) );
  }

}
