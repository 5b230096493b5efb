/*
 * Rebuilds PS_PWTR_TABLE_RANGE by deleting every row, then inserting the minimum and maximum
 * timestamps of each statistics table listed by the "pw" DdmlFilesReader. findMaxMin walks the
 * tables and picks one of two paths. Environment tables get one row per summary level with
 * instance 0. Other tables get one row per instance and summary level pair found in the partition
 * range data. Every step uses the single connection taken in the constructor, and each inserted
 * row is committed as soon as it is written.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.SQLException;
import java.util.ArrayList;

public class RebuildTableRange
{
  
  /**
   * Yields the distinct instance id and summary level pairs for a table whose instance technology
   * matches. Only columns 2 and 3 are read; the MAX column is ignored.
   */
  public static final String SELECT_PARTITION = "SELECT MAX(PWPR_END_TIMESTAMP), PWII_ID, PWPR_SUMMARY_LEVEL " +
      "FROM PS_PWPR_PARTITION_RANGE,PW_PWII_INSTANCE_ID " +
      "WHERE PWPR_TABLE_NAME=? AND PWPR_PARTITION_TIMESTAMP > ? AND PWII_TECHNOLOGY=? GROUP BY PWII_ID, PWPR_SUMMARY_LEVEL";

  /**
   * Insert statement for ps_pwtr_table_range
   */
  public static final String INSERT_TABLE_RANGE = "INSERT INTO PS_PWTR_TABLE_RANGE(" +
      "PWTR_PWII_ID,PWTR_TABLE_NAME,PWTR_START_TIMESTAMP,PWTR_END_TIMESTAMP, PWTR_SUMMARY_LEVEL)" +
      " VALUES (?,?,?,?,?)";
  /**
   * A connection to the repository.
   */
  private java.sql.Connection m_connection = null;

  /**
   * Constructor.
   */
  public RebuildTableRange() throws ConnectionPoolException
  {
    super();
    // This one connection is kept for the object's lifetime and shared by all methods below.
    m_connection = ConnectionManager.getInstance().getConnection("pw");
  }

  /**
   * Rebuilds ps_pwtr_table_range from the statistics tables.
   */
  public void findMaxMin() throws SQLException, PssInternalException
  {
    java.sql.Statement stmt = null;
    try
    {
      stmt = m_connection.createStatement();

      // First clear out the old data.
      stmt.execute("DELETE FROM PS_PWTR_TABLE_RANGE");
      stmt.close();

      DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw");
      ArrayList<StatisticsTable> tables = dreader.getStatisticsTables();

      String statTable = null;
      String prefix = null;
      for (int i = 0; i < tables.size(); i++)
      {
        StatisticsTable table = tables.get(i);
        statTable = table.getName();
        prefix = table.getShortcut();
        
        // Environment tables have no instance column, so they are grouped only by summary level.
        if (table instanceof EnvironmentTable)
          insertTableDataNoInstance(statTable, prefix);
        else
          insertTableData(statTable, prefix);
      }

      m_connection.commit();
      stmt.close();
    }
    catch (java.sql.SQLException sqle)
    {
      if (stmt != null)
        stmt.close();
      throw sqle;
    }
  }

  private void insertTableData(String tableName, String prefix)
      throws java.sql.SQLException
  {
    // For shortcut "XY" and table T this builds "SELECT MIN(XY_TIMESTAMP),MAX(XY_TIMESTAMP) FROM T
    // WHERE XY_PWII_INSTANCE_ID=? AND XY_SUMMARY_LEVEL =? ". Without GROUP BY it always returns
    // one row, with nulls when nothing matches.
    String select = new StringBuffer().append("SELECT MIN(").append(prefix).append("_TIMESTAMP),MAX(").append(prefix)
        .append("_TIMESTAMP)")
        .append(" FROM ").append(tableName).append(" WHERE ").append(prefix)
        .append("_PWII_INSTANCE_ID=? AND ").append(prefix).append("_SUMMARY_LEVEL =? ").toString();

    java.sql.PreparedStatement pstmt = m_connection.prepareStatement(SELECT_PARTITION);
    java.sql.PreparedStatement pstmt1 = null;

    try
    {
      pstmt.setString(1, tableName);
      DBUtilities.setPwNotNullableTimestamp(pstmt, 2, java.sql.Timestamp.valueOf("1972-01-01 00:00:00.0"));
      // The technology is the first two characters of the shortcut, so "XYZ" binds "XY". A
      // shortcut shorter than two characters throws StringIndexOutOfBoundsException.
      pstmt.setString(3, prefix.substring(0, 2)); 

      java.sql.ResultSet rset = pstmt.executeQuery();
      while (rset.next())
      {
        int instance = rset.getInt(2);
        int summaryLevel = rset.getInt(3);

        pstmt1 = m_connection.prepareStatement(select);
        pstmt1.setInt(1, instance);
        pstmt1.setInt(2, summaryLevel);

        java.sql.ResultSet rset1 = pstmt1.executeQuery();
        // Because the aggregate always yields a row, a pair with no matching data still gets a
        // range row with null timestamps.
        if (rset1.next())
        {
          insertIntoTableRange(summaryLevel, instance, tableName
              ,rset1.getTimestamp(1)
              ,rset1.getTimestamp(2));
        }
        pstmt1.close();
        rset1.close();
      }
      pstmt.close();
    }
    finally 
    {
      if (pstmt1 != null)
      {
        pstmt1.close();
      }
      if (pstmt != null)
      {
        pstmt.close();
      }
    }
    
  }

  private void insertTableDataNoInstance(String tableName, String prefix)
      throws java.sql.SQLException
  {
    // For shortcut "XY" this returns one row per distinct XY_SUMMARY_LEVEL, with columns min, max
    // and level. The level is read from column 3.
    String select_no_instance = new StringBuffer().append("SELECT MIN(").append(prefix).append("_TIMESTAMP), ")
        .append("MAX(").append(prefix).append("_TIMESTAMP), ").append(prefix).append("_SUMMARY_LEVEL ")
        .append(" FROM ").append(tableName).append(" GROUP BY ")
        .append(prefix).append("_SUMMARY_LEVEL").toString();

    java.sql.Statement stmt = null;
    
    try
    {
      stmt = m_connection.createStatement();

      java.sql.ResultSet rset1 = stmt.executeQuery(select_no_instance);

      while (rset1.next())
      {
        insertIntoTableRange(rset1.getInt(3), 0, tableName
            ,rset1.getTimestamp(1)
            ,rset1.getTimestamp(2));
      }
      stmt.close();
      rset1.close();
    }
    finally
    {
      if (stmt != null) stmt.close();
    }

  }

  /**
   * Inserts one row into ps_pwtr_table_range and commits it.
   * 
   * @param summaryLevel
   * @param instance
   * @param tableName
   * @param minTime
   * @param maxTime
   * @throws java.sql.SQLException
   */
  private void insertIntoTableRange(int summaryLevel, int instance, String tableName
      ,java.sql.Timestamp minTime, java.sql.Timestamp maxTime) throws java.sql.SQLException
  {
    java.sql.PreparedStatement pstmt = null;
    try
    {
      pstmt = m_connection.prepareStatement(INSERT_TABLE_RANGE);

      pstmt.setInt(1, instance);
      pstmt.setString(2, tableName);
      // Only minTime is tested. MIN and MAX over the same column are null together, so both bounds
      // are written as NULL in the same case.
      if (minTime == null)
      {
        pstmt.setNull(3, java.sql.Types.TIMESTAMP);
        pstmt.setNull(4, java.sql.Types.TIMESTAMP);
      }
      else
      {
        pstmt.setTimestamp(3, minTime);
        pstmt.setTimestamp(4, maxTime);
      }
      pstmt.setInt(5,summaryLevel);
      pstmt.execute();
      // Each row is committed on its own. If a later table fails, the delete and the rows inserted
      // before it stay committed.
      m_connection.commit();
      pstmt.close();
    }
    finally 
    {
      if (pstmt != null) pstmt.close();
    }

  }


  /**
   * Main.
   * 
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception
  {

    System.out.println("Starting rebuild of ps_pwtr_table_range");

    RebuildTableRange initTableRange = new RebuildTableRange();

    initTableRange.findMaxMin();
    System.out.println("Finished rebuild of ps_pwtr_table_range successfully");

    // Ends the JVM explicitly once the rebuild has succeeded. Any exception propagates out of main
    // instead.
    System.exit(0);
  }

}
