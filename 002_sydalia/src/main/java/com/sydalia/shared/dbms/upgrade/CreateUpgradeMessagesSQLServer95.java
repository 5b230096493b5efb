/*
 * Records a product's migrate-data setting in the PW_PWUM_UPGRADE_MESSAGES table on SQL Server.
 * serverClassFunction reads the whole input stream as text, pulls out two values, passes them to
 * doWork, then reports finished progress on the output stream. doWork takes a pooled connection
 * for "pw", creates the table with a default row when it is absent, then inserts one row for the
 * product.
 */
package com.sydalia.shared.dbms.upgrade;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class CreateUpgradeMessagesSQLServer95 implements ServerClassInterface
{
    public static final String PW = "pw";
    public static final String PRODUCT = "product ";
    public static final String MIGRATE_DATA = "migrate-data";

    protected static final Logger m_logger = LogService.loadLogger(
            "com.sydalia.shared.dbms.install", null, "IN", "INBA", null, null,
            false, null, InstanceServersController.getInstance());

    public CreateUpgradeMessagesSQLServer95()
    {
    }

    public void serverClassFunction(ServerClassDataInterface myData)
            throws Exception
    {
        String stdin = new EnhancedInputStream(myData.getInputStream()).
                       loadToString();
        // Each value runs from just after its keyword to the next newline; for the input
        // "migrate-data true\n" this yields " true", and doWork's trim removes the leading space.
        int start = stdin.indexOf(MIGRATE_DATA) + MIGRATE_DATA.length();
        int end = stdin.indexOf("\n", start);
        String migrateData = stdin.substring(start, end);
        // PRODUCT includes its trailing space, so the input "product IN\n" yields exactly "IN".
        start = stdin.indexOf(PRODUCT) + PRODUCT.length();
        end = stdin.indexOf("\n", start);
        String product = stdin.substring(start, end);
        doWork(product, migrateData);

        //report completed progress
        PrintStream ps = new PrintStream(myData.getOutputStream());
        // These progress lines are written only after doWork returns without throwing.
        ps.println("+PROGRESS");
        ps.println("+100 100");

    }

    protected void doWork(String product, String migrateData) throws PssInternalException,
            SQLException
    {
        Connection conn = null;
        conn = ConnectionManager.getInstance().getConnection(PW);

        Statement stmt = null;
        PreparedStatement pstmt = null;
        try
        {
            stmt = conn.createStatement();
            // The table and its 'IN','false' row are created together only when OBJECT_ID finds no
            // such table, so a rerun leaves existing rows untouched.
            stmt.execute(
                    "IF OBJECT_ID('PW_PWUM_UPGRADE_MESSAGES') IS NULL " +
                    "BEGIN " +
                    "CREATE TABLE PW_PWUM_UPGRADE_MESSAGES(" +
                    "PWUM_PRODUCT varchar(100) UNIQUE NONCLUSTERED WITH(IGNORE_DUP_KEY = ON), " +
                    "PWUM_MIGRATE varchar(10), " +
                    "PWUM_BEGIN datetime null, " +
                    "PWUM_END datetime null) " +
                    "INSERT INTO PW_PWUM_UPGRADE_MESSAGES VALUES('IN','false', null, null)" +
                    " END");

            // PWUM_PRODUCT is unique with IGNORE_DUP_KEY = ON, so SQL Server drops a row for a
            // product that already exists with a warning rather than an error, and the first
            // migrate value stored for it is kept.
            pstmt = conn.prepareStatement(
                    "INSERT INTO PW_PWUM_UPGRADE_MESSAGES VALUES(?, ?, null, null)");
            pstmt.setString(1, product.trim());
            pstmt.setString(2, migrateData.trim());
            pstmt.execute();
        }
        catch (SQLException exp)
        {
            // The failure is logged and rethrown so the caller sees it, and the finally block
            // still closes the statements and the connection.
            m_logger.severe("Failed to insert values to PW_PWUM_UPGRADE_MESSAGES", exp);
            throw exp;
        }
        finally
        {
            // Resources are closed in reverse order of creation, and the connection is returned
            // even when the insert failed.
            if (pstmt != null)
            {
                pstmt.close();
            }
            if (stmt != null)
            {
                stmt.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        CreateUpgradeMessagesSQLServer95 um = new CreateUpgradeMessagesSQLServer95();
        // Runs the step with fixed values, then on a second connection sets PWUM_BEGIN to the
        // server's current time on every row, since the update has no WHERE clause.
        um.doWork("sq", "true");

        Connection conn = null;
        conn = ConnectionManager.getInstance().getConnection(PW);

        Statement stmt = null;
        stmt = conn.createStatement();
        stmt.execute("update PW_PWUM_UPGRADE_MESSAGES set PWUM_BEGIN = getdate()");

    }


}
