package com.sydalia.pw.summary;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 *
 * Class for BVTOPN activity
 *
 * @see SummaryExecute
 *
 */
public class SummaryTopN
        implements com.sydalia.pw.summary.SummaryExecute
{
    /**
     * Stateless; runInsert does all the work.
     */
    public SummaryTopN()
    {
    }


    /**
     * This is an interface that each Summary algorithms must support
     * currently BV is implemented here, and call the callable statement
     * with the appropriate parameters.
     * @param con
     * @param instanceId
     * @param srcTable As a parameter, used only by BV
     * @param dstTable As a parameter, used only by BV
     * @param hourDiff As a parameter, used only by BV
     * @param dataStartTime
     * @param dataEndTime
     * @param startReceivedTime
     * @param now
     * @param maxOldData
     * @param startOfRecievedPeriod
     * @return the value returned by the stored function
     * @throws SQLException
     *
     */
    public int runInsert( Connection con ,
                          int instanceId ,
                          String srcTable ,
                          String dstTable ,
                          float hourDiff ,
                          Timestamp dataStartTime ,
                          Timestamp dataEndTime ,
                          Timestamp startReceivedTime ,
                          Timestamp now ,
                          Timestamp maxOldData ,
                          Timestamp startOfRecievedPeriod )
            throws SQLException
    {
        CallableStatement cstmt = null;
        try
        {
            int rows = 0;
            // Calls the stored function bvpack.sum_pw_orbe_bv_executions with ten inputs. Its
            // result is returned as the row count.
            String query = "begin ? := bvpack.sum_pw_orbe_bv_executions(?, ?,"
                           + " ?,?,?,?,?,?,?,?); end;";

            cstmt = con.prepareCall( query );
            // Parameter 1 is the result of the function; the inputs take positions 2 to 11 in the
            // order of the call.
            cstmt.registerOutParameter( 1 , Types.INTEGER );
            cstmt.setInt( 2 , instanceId );
            cstmt.setString( 3 , srcTable );
            cstmt.setString( 4 , dstTable );
            cstmt.setTimestamp( 5 , dataStartTime );
            cstmt.setTimestamp( 6 , dataEndTime );
            cstmt.setTimestamp( 7 , startReceivedTime );
            cstmt.setTimestamp( 8 , now );
            cstmt.setTimestamp( 9 , maxOldData );
            cstmt.setTimestamp( 10 , startOfRecievedPeriod );
            // hourDiff is the last argument of the function, even though it comes fifth in the
            // Java signature.
            cstmt.setFloat( 11 , hourDiff );
            cstmt.execute();
            rows = cstmt.getInt( 1 );
            // The statement can be closed a second time in the finally block, on the normal path
            // as well.
            cstmt.close();

            return rows;

        }
        finally
        {
            if ( cstmt != null )
                cstmt.close();
        }
    }
}
