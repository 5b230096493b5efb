/*
 * Builds, per database instance, a data source of full statement texts for a Jasper statement-text
 * report. buildDataSource sorts instance names and statement names case-insensitively. For each
 * batch of up to 100 statements it expands the "()" in the given query into bind placeholders and
 * runs the query on a pooled connection. It then walks the result rows alongside the sorted names
 * to pair each name with its text. The result maps a formatted instance name to its data source,
 * and the two comparators supply the ordering.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates a report that contains full SQL text of the specified statements.
 */

public class StmtReport 
{

  /**
   * Report parameter name; StmtTextScriptlet reads a map under this same name.
   */
  protected static final String stmtTextDataMapParam   = "stmtTextDataMap";
  protected static final String maxStmtTextLenParam    = "substr_value";

  /**
   * Upper bound on bind placeholders per query; for example, 250 statements of one instance run as
   * three queries of 100, 100 and 50 ids.
   */
  protected static final int bulkListSize = 100;

  /**
   * Reassigned for each instance in buildDataSource, so after it returns it holds the last
   * instance's data source.
   */
  protected ReportDataSource stmtTextDataSource = null;
  /**
   * Column order of each inserted row: the statement name (stored under STATEMENT_ID), then its
   * text.
   */
  protected static final String[] stmtTextDataSourceFields = 
  {"STATEMENT_ID", 
   "STATEMENT_TEXT"  };
  protected MultiLevelDictionary repDict = null;

  public StmtReport( MultiLevelDictionary repDict )
  {
    this.repDict = repDict;
  }

  /**
   *  Build data source for the statement text report
   * @param allStmntsMap : Map of instance name to a map of statement names and their ids
   * @return HashMap containing the returned results
   */

  protected HashMap<String, ReportDataSource> buildDataSource( 
    Map<?,?> allStmntsMap, 
    String  stmtTextQuery,
    int maxTextLen ) 
    throws com.sydalia.fs.repgen.RepGenException
  {
    
    
    HashMap<String, ReportDataSource> stmtTextDataMap = new HashMap<String, ReportDataSource>();

    String stmtTextQ = stmtTextQuery;
    // The query must contain an empty "()" where the IN list goes; without it the empty map is
    // returned and no connection is opened.
    int inCondIdx = stmtTextQuery.indexOf("()");
    if ( inCondIdx == -1 )
      return stmtTextDataMap;
    java.sql.Connection con = null;
    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet stmtRes = null;

    try {
      // Open the database connection
      con = com.sydalia.fs.util.PWUtil.getPWConnection();

      // Instances are processed in case-insensitive name order; the casts below assume String keys
      // and HashMap values.
      Object instances[] = allStmntsMap.keySet().toArray();
      java.util.Arrays.sort(instances, new sortIgnoreCaseComparator());

      for( int i = 0; i < instances.length; i++)
      {
            String instanceName = (String) instances[i];
            
            HashMap stmts = (HashMap) allStmntsMap.get(instanceName);
            List stmtsList = new ArrayList(stmts.keySet());
            // Statement names are sorted the same way, which fixes the row order within each
            // instance's data source.
            Collections.sort(stmtsList, new sortIgnoreCaseComparator());
            stmtTextDataSource = new ReportDataSource( stmtTextDataSourceFields );
            // The data source is registered before any query runs, so an instance with no
            // statements still gets an empty entry.
            stmtTextDataMap.put( JasperReport.formatInstanceName(repDict, instanceName), stmtTextDataSource );
            
            for (int startIdx = 0; startIdx < stmtsList.size(); startIdx += bulkListSize)
            {
                // Prepare statement text query with place holders
                String stmtName;
                String inCond = "";
                List<Object> inValues = new ArrayList<Object>();
                // Collects one placeholder and one id per statement in this batch.
                for (int j = startIdx; j < stmtsList.size() && j < startIdx + bulkListSize; j++ )
                {
                  Object statementId = stmts.get(stmtsList.get(j));
                  if ( inCond.length() == 0 )
                    inCond += "?";
                  else
                    inCond += ",?";
                  inValues.add(statementId);
                }
                    
                // Set the actual values to query the statement text
                stmtTextQ = stmtTextQuery.substring(0, inCondIdx + 1) +
                              inCond +
                              stmtTextQuery.substring(inCondIdx + 1);

                // Runs statement text query
                stmt = con.prepareStatement( stmtTextQ );
                // The placeholders were spliced between the parentheses, so "... IN ()" with three
                // ids becomes "... IN (?,?,?)"; the ids are bound in that order, starting at JDBC
                // index 1.
                for (int p = 0; p < inValues.size(); p++)
                {
                  stmt.setObject( p + 1, inValues.get(p) );
                }
                com.sydalia.fs.util.ForesightLogger.log( 
                  com.sydalia.fs.util.ForesightLogger.DEBUG,
                  "-1",
                  "Executing report query: " + stmtTextQ );
                // Columns are read by position: 1 instance name, 2 statement name, 3 statement id,
                // 4 statement text.
                stmtRes = stmt.executeQuery();

                // Insert the statement text objects
                String stmtText;
                // The result set must be initialized for the first stmt
                boolean moreData = stmtRes.next();
                // Walks the sorted names and the result rows together; the cursor only moves
                // forward, so a row consumed or skipped for one name is never seen by later names.
                for (int n = startIdx; n < stmtsList.size() && n < startIdx + bulkListSize; n++)
                {
                    stmtName = (String)stmtsList.get(n);
                    Object sId = stmts.get(stmtName);
                    // Default kept when the rows run out or a larger id appears before a match.
                    stmtText = "Statement text is unavailable";

                    while ( moreData )
                    {
                      String qInstName = stmtRes.getString( 1 );
                      if ( qInstName.equalsIgnoreCase(instanceName) )
                      {
                        // stmtName is replaced with the name from the matching row; when no row matches,
                        // the name from the sorted list is kept.
                        String qStmtName = stmtRes.getString( 2 );
                        Object qStmtId = stmtRes.getObject( 3 );  
                        
                        // The comparison is chosen by the row id's Java type (String, then Double,
                        // otherwise Long), and the expected id is cast to that same type.
                        boolean bFound = false;
                        
                        // String comparison
                        if (qStmtId instanceof String)
                        {
                            String stmtId = (String)sId;
                            String stmtResId = (String)qStmtId;

                            // A row id that sorts after the wanted id ends the search without
                            // advancing, so that row stays current for the next name.
                            if (stmtResId.compareToIgnoreCase(stmtId) > 0)
                              break;

                            if (stmtResId.equalsIgnoreCase(stmtId))
                              bFound = true;
                        }
                        // Double comparison
                        else if (qStmtId instanceof Double)
                        {
                            double stmtId = ((Double)sId).doubleValue();
                            double qStmtHv = ((Double)qStmtId).doubleValue();

                            if ( qStmtHv > stmtId)
                              break;

                            if (qStmtHv == stmtId)
                              bFound = true;
                        }
                        else
                        {
                            // Any id type other than String or Double is handled as Long here.
                            long stmtId = ((Long)sId).longValue();
                            long qStmtHv =  ((Long)qStmtId).longValue();

                            if ( qStmtHv > stmtId)
                              break;

                            if (qStmtHv == stmtId)
                              bFound = true;
                          
                        }
                        
                        if ( bFound )
                        {
                            stmtName = qStmtName;
                            stmtText = stmtRes.getString( 4 );
                            // Advance past the matched row before moving to the next name.
                            moreData = stmtRes.next();
                            break;
                        }

                      }

                      // Rows of another instance, or with a smaller id, are passed over.
                      moreData = stmtRes.next();
                    }

                    // Example: with maxTextLen 4000, a 5000-character text keeps its first 4000
                    // characters.
                    if (stmtText.length() > maxTextLen)
                    {
                        stmtText = stmtText.substring(0, maxTextLen);
                    }
                    stmtTextDataSource.insert( new Object[] {stmtName, stmtText} );
                } // For each stmtsList
                // Closed and nulled per batch so the finally block does not close them a second
                // time.
                stmtRes.close();
                stmtRes = null;
                stmt.close();
                stmt = null;
            }
      }
      
    }
    catch (Throwable e)
    {
      // Any failure, including errors, is logged and rethrown as RepGenException carrying only the
      // message.
      com.sydalia.fs.util.ForesightLogger.log( e, com.sydalia.fs.util.ForesightLogger.SEVERE, "2520234",  "Encountered an error while retrieving statement text data.");
      throw new com.sydalia.fs.repgen.RepGenException( e.getMessage() );
    }
    finally
    {
      // Cleanup failures are swallowed so they cannot replace the result or the exception already
      // thrown.
      try
      {
	  if (stmtRes != null)
	      stmtRes.close();
	  if ( stmt != null )
	      stmt.close();
	  if ( con != null )
	      com.sydalia.fs.util.PWUtil.freePWConnection(con);
      }
      catch( Exception ex )
      {
      }
    }
    return stmtTextDataMap;      
  }
    
  /**
   *  Comparator for sorting Strings ignoring the lowercae/uppercase.
   */
  protected static class sortIgnoreCaseComparator implements Comparator<Object>
  {

    sortIgnoreCaseComparator()
    {
    }

    public int compare(Object o, Object o1)
    {
      // Casts both arguments to String, so non-String elements raise ClassCastException.
      return ((String)o).compareToIgnoreCase((String) o1);
    }

    /**
     * Not an override of Comparator.equals: it takes two arguments and compares them ignoring
     * case.
     */
    public boolean equal( Object o, Object o1 )
    {
      return ((String)o).equalsIgnoreCase((String) o1);
    }
  }

    static protected class sortLongComparator implements Comparator<Object> {

    sortLongComparator() {
    }

    public int compare(Object o, Object o1) {
      int i = 0;

      // Pairs that are not both Long compare as equal (0).
      if (o instanceof Long && o1 instanceof Long) {
        long oLong = ( (Long) o).longValue();
        long o1Long = ( (Long) o1).longValue();
        if (oLong > o1Long) {
          i = 1;
        }
        else if(oLong < o1Long){
          i = -1;
        }
      }
      return i;
    }

    public boolean equal(Object o, Object o1) {
      return ( (Long) o).longValue() == ( (Long) o1).longValue();
    }
  }
}
