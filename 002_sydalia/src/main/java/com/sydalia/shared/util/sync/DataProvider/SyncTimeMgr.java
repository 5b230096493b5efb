/*
 * Records, per pair of source and destination handler and table, the time up to which a sync has
 * run, in PS_INSY_SYNC_MANAGER, or the MN_ table of the same name on the main thread. A row is
 * matched on all four keys, a null key matching a column that is null. setLastUpdateTime only
 * keeps the new time in memory; commitTransaction writes it with storeLastUpdateTime on the
 * connection taken by openTransaction and then commits, so openTransaction must come first. Times
 * are stored as epoch milliseconds, not as SQL timestamps. cleanup puts back the connection's
 * original auto-commit mode before returning it to its pool.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class SyncTimeMgr extends JDBCDbAccess {
    /**
     * Pool name from I3DbQuery, not the source or destination node, so sync times live in the pool
     * that I3DbQuery names.
     */
    private String m_connectionPool;
    /**
     * Time waiting to be written; null until setLastUpdateTime is called.
     */
    private Timestamp lastUpdateTime;

    /**
     * Saved by openTransaction; cleanup restores only the auto-commit setting.
     */
    boolean conReadOnly =false;
    /**
     * Auto-commit mode the connection had before openTransaction turned it off, written back in
     * cleanup; true until a connection is opened.
     */
    boolean conAutoCommit =true;
    /**
     * Connection of the open transaction, null after cleanup; the read and write methods use it
     * directly, so they need an open transaction.
     */
    Connection con;

    public SyncTimeMgr(TableConfig _tc) throws PssInternalException {
        super(_tc);
        m_connectionPool = I3DbQuery.getPoolName();
    }

    /**
     * Reads the stored time for this handler and table pair as the maximum of its matching rows,
     * or epoch 0 when none is stored.
     */
    public synchronized Timestamp getLastUpdateTime() throws PssInternalException {
        Timestamp ret = null;
        StringBuffer sSql = new StringBuffer();

        sSql.append("select max(INSY_UPDATE_TIME)  as maxTime from PS_INSY_SYNC_MANAGER ");

        sSql.append("where INSY_SRC_HANDLER ");
            // A null handler name must be matched with is null, since = null is never true in SQL.
            if (tc.getSrcNode().getHandlerName() != null )
        {
            sSql.append(" = '");
            sSql.append(tc.getSrcNode().getHandlerName());
            sSql.append("'");
        }
        else {
            sSql.append(" is null ");
        }

        sSql.append(" and INSY_DST_HANDLER");
        if (tc.getDstNode().getHandlerName() != null ) {
            sSql.append(" = '");
            sSql.append(tc.getDstNode().getHandlerName());
            sSql.append("'");
        }
        else {
            sSql.append(" is null ");
        }


        sSql.append(" and INSY_SRC_TABLE ");
            // The source table name goes through getSqlSafeTable before it is quoted; the same
            // escaping is used in the insert and update below, so the stored and queried names
            // agree.
            if (getSqlSafeTable(tc.getSrcNode().getTableName()) != null) {
                sSql.append(" = '");
            sSql.append(getSqlSafeTable(tc.getSrcNode().getTableName()));
            sSql.append("'");
        }
        else {
            sSql.append(" is null ");
        }

        sSql.append(" and INSY_DST_TABLE ");
            if (tc.getDstNode().getTableName() != null) {
                sSql.append(" = '");
            sSql.append(tc.getDstNode().getTableName());
            sSql.append("'");
        }
        else {
            sSql.append(" is null ");
        }

        SyncLogger.getLogger().fine("check destination update time\n" + sSql.toString());

        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.createStatement();
            String sql = sSql.toString();
            // on the main thread the MN_ prefixed tables are used instead of PS_
            if (MainThread.isMainThread())
                sql = new EnhancedString(sql).replaceAll("PS_IN", "MN_IN");
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                // Over no matching rows max() gives SQL NULL and getLong returns 0 for it, so ret
                // becomes epoch 0 here.
                Long updateTime = new Long(rs.getLong(1));
                ret = new Timestamp(updateTime.longValue());
            }
            // ret stays null only if no row came back; either way the caller gets epoch 0 for no
            // stored time.
            if (ret == null)
                ret = new Timestamp(0);
        }
        catch (SQLException e) {
            throw new InfraException(e, "sync error");
        }
        finally {
            closeRs(rs);
            closeStmt(stmt);
        }
     // The time is logged in GMT format.
     SyncLogger.getLogger().fine("check destination update time result GMT" + PsDateFormat.formatGMT(ret));
        return ret;
    }

    /**
     * Only records the value in memory; nothing is written until storeLastUpdateTime or
     * updateLastUpdateTime runs. The return value is always 1.
     */
    public synchronized int setLastUpdateTime(Timestamp _lastUpdateTime) {
        lastUpdateTime = _lastUpdateTime;
        return 1;
    }

    /**
     * Writes the pending time only when it moves the stored time forward, inserting a row when
     * none is stored and updating it otherwise; returns the affected row count, or 1 when nothing
     * is written.
     */
    public synchronized int storeLastUpdateTime() throws PssInternalException {
        PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        String sqlText = null;
        try {
            // No pending time means nothing to write, and 1 is returned as if it succeeded.
            if (lastUpdateTime == null)
              return  1;
            Timestamp ts = getLastUpdateTime();
            // Example: stored 2000 and pending 1500, or both 2000, returns 1 with no write; stored
            // 1000 and pending 2000 goes on to the update.
            if (ts.getTime() >= lastUpdateTime.getTime() )
               return 1;
            // Epoch 0 is what getLastUpdateTime returns when no row matches, so this branch
            // creates the row.
            if (ts.equals(new Timestamp(0))) {
                sql = new StringBuffer();
                sql.append("insert into PS_INSY_SYNC_MANAGER (INSY_SRC_HANDLER , INSY_DST_HANDLER , ");
                sql.append("INSY_SRC_TABLE , INSY_DST_TABLE , INSY_UPDATE_TIME) ");
                sql.append("values ( ");
                // For a null key the text "null" is written unquoted, so the column gets SQL NULL
                // and still matches the is null tests used elsewhere.
                if (tc.getSrcNode().getHandlerName() != null) {
                    sql.append("'");
                    sql.append(tc.getSrcNode().getHandlerName());
                    sql.append("' ,");
                }
                else
                    sql.append((Object)null + " ,");
                if (tc.getDstNode().getHandlerName() != null) {
                    sql.append("'");
                    sql.append(tc.getDstNode().getHandlerName());
                    sql.append("' ,");
                }
                else
                    sql.append((Object)null + " ,");
                if (getSqlSafeTable(tc.getSrcNode().getTableName()) != null) {
                    sql.append("'");
                    sql.append(getSqlSafeTable(tc.getSrcNode().getTableName()));
                    sql.append("' ,");
                }
                else
                    sql.append((Object)null + " ,");
                    if (tc.getDstNode().getTableName() != null) {
                    sql.append("'");
                    sql.append(tc.getDstNode().getTableName());
                    sql.append("' ,");
                }
                else
                    sql.append((Object)null + " ,");
                // The time is the only bind value; the four key values are written into the SQL
                // text.
                sql.append(" ? ) ");
            }
            else {
                // A row exists and is older, so its time is moved forward.
                sql = new StringBuffer();
                sql.append("update PS_INSY_SYNC_MANAGER ");
                sql.append(" set INSY_UPDATE_TIME =?");
                sql.append(" where INSY_SRC_HANDLER ");
                    if (tc.getSrcNode().getHandlerName() != null) {
                    sql.append(" = '");
                    sql.append(tc.getSrcNode().getHandlerName());
                    sql.append("'");
                }
                else {
                    sql.append(" is null ");
                }
                sql.append(" and INSY_DST_HANDLER ");
                    if (tc.getDstNode().getHandlerName() != null) {
                    sql.append(" = '");
                    sql.append(tc.getDstNode().getHandlerName());
                    sql.append("'");
                }
                else {
                    sql.append(" is null ");
                }
                sql.append(" and INSY_SRC_TABLE ");
                 if (getSqlSafeTable(tc.getSrcNode().getTableName()) != null) {
                    sql.append(" = '");
                    sql.append(getSqlSafeTable(tc.getSrcNode().getTableName()));
                    sql.append("'");
                }
                else {
                    sql.append(" is null ");
                }
                sql.append(" and INSY_DST_TABLE ");
                    if (tc.getDstNode().getTableName() != null) {
                    sql.append(" = '");
                    sql.append(tc.getDstNode().getTableName());
                    sql.append("'");
                }
                else {
                    sql.append(" is null ");
                }
            }
            sqlText = sql.toString();
            if (MainThread.isMainThread())
                sqlText = new EnhancedString(sqlText).replaceAll("PS_IN", "MN_IN");
            // Both branches put the time placeholder first, so index 1 always refers to it.
            stmt = con.prepareStatement(sqlText);
            stmt.setLong(1, lastUpdateTime.getTime());
            int effected = stmt.executeUpdate();
            // The statement is closed here on success and by closeStmt on failure.
            stmt.close();
            return effected;
        }
        catch (SQLException e) {
            closeStmt(stmt);
            throw new InfraException(e, "sync error, sql is " + sqlText);
        }
    }

    /**
     * Unlike storeLastUpdateTime, always writes, even if the new time is older than the stored
     * one, and never inserts, so 0 is returned when no matching row exists.
     */
    public  synchronized int updateLastUpdateTime() throws PssInternalException {
        PreparedStatement stmt = null;
        StringBuffer sSql = new StringBuffer();
        try {
            // With no pending time, epoch 0 is written.
            if (lastUpdateTime == null)
                lastUpdateTime = new Timestamp(0);

            sSql = new StringBuffer();
            sSql.append("update PS_INSY_SYNC_MANAGER ");
            sSql.append(" set INSY_UPDATE_TIME =?");
            sSql.append(" where INSY_SRC_HANDLER ");
            if (tc.getSrcNode().getHandlerName() != null) {
                sSql.append(" = '");
                sSql.append(tc.getSrcNode().getHandlerName());
                sSql.append("'");
            }
            else {
                sSql.append(" is null ");
            }
            sSql.append(" and INSY_DST_HANDLER ");
                if (tc.getDstNode().getHandlerName() != null) {
                sSql.append(" = '");
                sSql.append(tc.getDstNode().getHandlerName());
                sSql.append("'");
            }
            else {
                sSql.append(" is null ");
            }
            sSql.append(" and INSY_SRC_TABLE ");
             if (getSqlSafeTable(tc.getSrcNode().getTableName()) != null) {
                sSql.append(" = '");
                sSql.append(getSqlSafeTable(tc.getSrcNode().getTableName()));
                sSql.append("'");
            }
            else {
                sSql.append(" is null ");
            }
            sSql.append(" and INSY_DST_TABLE ");
                if (tc.getDstNode().getTableName() != null) {
                sSql.append(" = '");
                sSql.append(tc.getDstNode().getTableName());
                sSql.append("'");
            }
            else {
                sSql.append(" is null ");
            }
            String sql = sSql.toString();
            if (MainThread.isMainThread())
                sql = new EnhancedString(sql).replaceAll("PS_IN", "MN_IN");
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, lastUpdateTime.getTime());
            // Returns the number of matching rows updated.
            int effected = stmt.executeUpdate();
            stmt.close();
            return effected;
        }
        catch (SQLException ex) {
            closeStmt(stmt);
            throw new InfraException(ex, "sync error");
        }
    }

    // replaces single quotes so the table name can be embedded in a quoted SQL literal
    private String  getSqlSafeTable(String tableName) {
     // Example: a table name containing ' gets " in its place, so it cannot end the quoted literal
     // early.
     return new EnhancedString(tableName).replaceAll("'", "\"");
    }

    //  ------------------------ connection management ------------------------

    public void cleanup() throws PssInternalException {
        try {

            if (cm != null && con != null) {
                // Restores the auto-commit mode seen at openTransaction before the connection goes
                // back to the pool.
                con.setAutoCommit(conAutoCommit);
                cm.freeConnection(m_connectionPool, con);
                con = null;
            }
        }
        catch (SQLException e) {
            throw new InfraException(e, "sync error");
        }
    }

    public void openTransaction() throws PssInternalException {
        try {
            con = cm.getConnection(m_connectionPool);
            // The read-only flag is saved but not used by this class.
            conReadOnly = con.isReadOnly();
            conAutoCommit = con.getAutoCommit();
            // Auto-commit is turned off so the stored time only takes effect when
            // commitTransaction commits.
            con.setAutoCommit(false);
        }
        catch (PssInternalException e) {
            throw new InfraException(e, "sync error");
        }
        catch (SQLException e) {
            throw new InfraException(e, "sync error");
        }
    }

    public void commitTransaction() throws PssInternalException {
        try {
            // The time is written on con before commit so both take effect together; an error in
            // storeLastUpdateTime is thrown before the commit.
            storeLastUpdateTime();
            con.commit();
            cleanup();
        }
        catch (SQLException e) {
            throw new InfraException(e, "sync error");
        }
    }

    public void cancelTransaction() throws PssInternalException {
        try {
            if (con != null) {
                // Rolling back also drops any write done by storeLastUpdateTime or
                // updateLastUpdateTime in this transaction.
                con.rollback();
                cleanup();
            }
        }
        catch (SQLException e) {
            throw new InfraException(e, "sync error");
        }
    }

    protected String getConnectionPoolName() {
        return m_connectionPool;
    }
}
