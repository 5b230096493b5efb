/*
 * Prints every row of one warehouse table to standard output as comma-separated text. A header of
 * column names comes first, then one line per row. The connection comes from PWUtil and is handed
 * back in the finally block even when the query fails. main runs it against the report scheduling
 * table and prints any exception to standard error.
 */
package com.sydalia.fs.fp;

import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class PrintTableContent {

    public void printTableContent(String tableName)
            throws ConnectionPoolException, SQLException {
        Connection conn = null;
        Statement stmnt = null;
        ResultSet res = null;
        try {
            conn = PWUtil.getPWConnection();
            stmnt = conn.createStatement();

            res = stmnt.executeQuery("SELECT * FROM " + tableName);
            // println table content header row
            System.out.println("==============>Foresight " + tableName + " Table Content");
            ResultSetMetaData meta = res.getMetaData();
            int colCnt = meta.getColumnCount();
            // JDBC columns are numbered from 1, so the loop runs 1 to colCnt inclusive, and no
            // comma follows the last column.
            for (int i = 1; i <= colCnt; i++) {
                System.out.print(meta.getColumnName(i));
                if (i != colCnt)
                    System.out.print(",");
            }
            // print table content rows
            while (res.next()) {
                // The newline comes before each row rather than after it, so the header ends only
                // when the first row starts and the last row has no trailing newline; an empty
                // table prints the header with no newline at all.
                System.out.println("");
                for (int i = 1; i <= colCnt; i++) {
                    System.out.print(res.getObject(i));
                    if (i != colCnt)
                        System.out.print(",");
                }
            }
        }   // end try
        finally {
            // The result set is closed first, then the statement. The connection is returned to
            // PWUtil instead of being closed, and each step is guarded because an earlier failure
            // may leave it null.
            if (res != null)
                res.close();
            if (stmnt != null)
                stmnt.close();
            if (conn != null)
                PWUtil.freePWConnection(conn);
        }


    }  // end method

    public static void main(String[] args) {
        PrintTableContent scheduleTable = new PrintTableContent();
        try {
            scheduleTable.printTableContent("PS_FSRS_REPORT_SCHEDULING");

        } catch (Exception e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();

        }
    }  // end main
}
