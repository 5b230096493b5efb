/*
 * Jasper scriptlet that records, before each detail row, the absolute page on which each statement
 * appears.
 */
package com.sydalia.fs.repgen.jasper;

import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

public class StmtTextScriptlet extends JRDefaultScriptlet
{
  public void beforeDetailEval()
    throws JRScriptletException
  {
    String statement = (String) getFieldValue( "STATEMENT_ID" );
    // The page is offset by startPage: with startPage 5, page 1 of this report is stored as 5,
    // under the key "stmt:" plus the statement id.
    Integer page = new Integer( ((Integer) getVariableValue("PAGE_NUMBER")).intValue() +
				((Integer) getParameterValue("startPage")).intValue() - 1 );

    ((Map) getParameterValue( "stmtTextDataMap" )).put( "stmt:" + statement, page );
  }

}
