/*
 * Deletes rows matching a caller-supplied where clause in repeated bounded passes, committing
 * after each. preaperStatment picks the statement form from the connection type and the pool
 * version read through ConnectionTimestamp, and deleteRows runs it until a pass deletes nothing.
 * The timestamp variant binds saveUntil to the first placeholder in the where clause.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionTimestamp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
* This Class deletes the rows matching a where clause in chunks of rows,
* committing after each chunk.
*/
public class DeleteChunk {
    

    public static void deleteInChunks(Connection con, 
                                      String connectionType,
                                      String tableName,
                                      String whereClause,
                                      String primaryKeyColumn,
                                      int chunkSize) throws SQLException {

        String sqlStatement = preaperStatment(con,connectionType,tableName,whereClause,primaryKeyColumn,chunkSize);
        
        // The row count returned here is dropped.
        deleteRows(con, sqlStatement);
    }

    /**
     * 
     * @param con
     * @param sqlStatement
     * @return number of deleted rows
     * @throws SQLException
     */
    
    private static int deleteRows(Connection con, String sqlStatement) throws SQLException {

        // A null timestamp means no parameter is bound.
        return deleteRows(con,sqlStatement,null);
    }
    
    private static int deleteRows(Connection con, String sqlStatement,Timestamp saveUntil) throws SQLException {

        PreparedStatement pstmt = null;
        int totalRowsDeleted=0;
        // Starts at 1 so the loop runs at least once; it stops on the first pass that affects zero
        // rows.
        int rowsDeleted = 1 ;
        
        try {            
            pstmt = con.prepareStatement(sqlStatement);
            if (saveUntil != null)
            {
                pstmt.setTimestamp(1, saveUntil);
            }
            
            
            while (rowsDeleted > 0) {
                rowsDeleted = pstmt.executeUpdate();
                totalRowsDeleted += rowsDeleted;
                // Each chunk is committed before the next, so an exception midway leaves earlier
                // chunks deleted.
                con.commit();
            }

            pstmt.close();
            
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        
        return totalRowsDeleted;        
        
   }    
        
    /*****************************************************************
     * 
     * @param con
     * @param connectionType
     * @param tableName
     * @param whereClause
     * @param primaryKeyColumn
     * @param chunkSize
     * @return the delete statement, or null if the pool version is invalid
     */
   private static String preaperStatment(Connection con, String connectionType, String tableName, String whereClause,
                                       String primaryKeyColumn, int chunkSize) {
    String sqlStatement = null;
try {
    MultiLevelVersion sqlVer2005 = new MultiLevelVersion("9.0");
    // A connection that is not a ConnectionTimestamp throws an uncaught ClassCastException.
    // Versions are parsed before the Oracle check, so an unparsable version yields null even for
    // Oracle.
    MultiLevelVersion ver = new MultiLevelVersion( ( (ConnectionTimestamp) con).getPoolVersion() );
    MultiLevelVersion version10 = new MultiLevelVersion("10");
    
        if( connectionType.equalsIgnoreCase("oracle"))
        {
            // rownum < chunkSize caps each pass at chunkSize - 1 rows: 1000 removes up to 999, and
            // 1 removes none.
            sqlStatement = "delete from " + tableName+ " where " + whereClause + " and rownum < " + chunkSize;
        }

        else if( ! sqlVer2005.includes(ver) && ver.compareTo(version10) <= 0 )
        {
            // Versions not included by 9.0 and at or below 10 use a TOP subselect joined back on
            // the key column.
            if (primaryKeyColumn == null)
            {
                throw new RuntimeException("A 'primaryKeyColumn' name must be supplied.");
            } else
            {
                // Table T, key ID, chunkSize 500, clause X gives: delete T from (select top 500 ID
                // as PKName from T where X ) as t1 where t1.PKName = T.ID.
                sqlStatement = "delete " + tableName + " from (" +
                "select top "+ chunkSize + " "+ primaryKeyColumn + " as PKName " +
                " from " + tableName + " where " 
                + whereClause + " ) as t1" +
                " where t1.PKName = " + tableName + "." + primaryKeyColumn;
            }
        }
        else 
        {
            // Other versions use a direct form, e.g. delete top (500) T where X.
            sqlStatement = "delete top ("+ chunkSize + ") " + 
            tableName +
            " where " + whereClause;
        }
    } 
    
    catch (InvalidVersionException e)
    {
        // unparsable version: no statement is built
    }
    // Null when the pool version could not be parsed.
    return sqlStatement;
}

    public static int deleteInChunksByTimestamp(Connection con,String connectionType,
                                       String tableName,
   String whereClause,
   String primaryKeyColumn,
   int chunkSize,
   Timestamp saveUntil) throws SQLException {
        int totalRowsDeleted=0;

        String sqlStatement = preaperStatment(con,connectionType,tableName,whereClause,primaryKeyColumn,chunkSize);

        // The total is summed across all passes.
        totalRowsDeleted = deleteRows(con, sqlStatement,saveUntil);
        
        return totalRowsDeleted;
    }    
        

}
