/*
 * Reads rows from the source table of a sync and deletes its rows marked as deleted, all through
 * one pooled connection held in src. openTransaction takes that connection from the source node's
 * pool, and commitTransaction or cancelTransaction ends the transaction and hands it back through
 * cleanup. Every query passes src to StatementWrapper, so queries belong to whichever transaction
 * is currently open. Each query's SQL is built from the table configuration tc: its columns, its
 * update-time and deleted-flag fields and its optional extra where clause.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.infra.db.manage.StatementWrapper;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.Config.SyncNode;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;

public class SrcJDBCDbAccess extends JDBCDbAccess implements SrcDbAccessInterface {
    /**
     * Connection of the open transaction; null when none is open, which is the state
     * openTransaction requires and cleanup restores.
     */
    private Connection src;

    public SrcJDBCDbAccess(TableConfig _tc) throws PssInternalException {
        super(_tc);
    }

    //  ------------------------ connection management ------------------------

    public void cleanup() throws PssInternalException {
        // Does nothing when no connection is held, so repeated calls are harmless.
        if (cm != null && src != null) {
            cm.freeConnection(tc.getSrcNode().getConnectionPool(), src);
            src = null;
        }
    }

    public void openTransaction() throws PssInternalException {
        // Only one transaction per instance, since a second open would overwrite src and lose the
        // held connection.
        if (src != null)
            throw new InfraException(null, "Can't open transaction (Opened transaction already exists)");

        try {
            src = cm.getConnection(tc.getSrcNode().getConnectionPool());
            // The cast also fails if the pool returns another Connection type; that
            // ClassCastException is caught below and rethrown as InfraException.
            ConnectionTimestamp hiddenConnection = (ConnectionTimestamp) src;
            hiddenConnection.setActivatePres(true);
        }
        catch (Exception e) {
            throw new InfraException(e, "sync error");
        }
    }

    public void commitTransaction() throws PssInternalException {
        if (src == null)
            throw new InfraException(null, "Can't commit transaction (There is no opened transaction)");

        try {
            src.commit();
            // cleanup runs only after a successful commit; if commit throws, src stays set and
            // cancelTransaction can still roll back.
            cleanup();
        }
        catch (SQLException e) {
            throw new InfraException(e, "sync error");
        }
    }

    public  void  cancelTransaction() throws PssInternalException {
        // With no open transaction there is nothing to roll back, so the call is silently skipped.
        if (src != null) {
            try {
                src.rollback();
                cleanup();
            }
            catch (SQLException e) {
                throw new InfraException(e, "sync error");
            }
        }
    }

    //  ------------------------ using methods implementation ------------------------

    public Timestamp getSrcMaxUpdateTime() throws PssInternalException {
        Timestamp ret = null;
        // max() over an empty table, or over a column holding only nulls, yields one row with SQL
        // NULL, which is handled below.
        String sql = "select max(" + tc.getSrcNode().getUpdateTimeField() + ")  as maxTime " +
                "from " + tc.getSrcNode().getTableNameForSubQueries();
        SyncLogger.getLogger().finest("sql is : \n" + sql);
        StatementWrapper statement = new StatementWrapper(cm, src, getConnectionPoolName(), sql);

        ResultSet rs = null;

        try {
            rs = statement.query();
            if (rs.next())
                ret = rs.getTimestamp(1);
            // A missing value becomes epoch 0, so callers always get a non-null time that is older
            // than any real update.
            if (ret == null)
                ret = new Timestamp(0);
        }
        catch (SQLException e) {
            throw new InfraException(e, "sync error");
        }
        finally {
            closeRs(rs);
            statement.close();
        }
        SyncLogger.getLogger().finest("result is : \n" + ret.toString());
        return ret;
    }

    public Iterator<DataInterface> getAllRows() throws PssInternalException {
        // The default keeps rows whose deleted flag is set, so deletions can be passed on.
        return getAllRows(true);
    }

    public Iterator<DataInterface> getAllRows(boolean includeDeleted) throws PssInternalException {
        StringBuffer sSql = new StringBuffer("select " + printList(tc.getColumnsNode().getSourceIter()) + " from " +
            tc.getSrcNode().getTableNameForSubQueries());
        // Without deleted rows only rows flagged 'F' are kept, which is why the configured where
        // clause below must then be joined with and.
        if (!includeDeleted)
            sSql.append(" where " + tc.getSrcNode().getDeletedField() + " ='F'");
        // Example: includeDeleted true with where "A=1" gives "... where A=1"; false gives "...
        // where DEL ='F' and A=1".
        if (tc.getWhere() != null)
            sSql.append((includeDeleted ? " where " : " and ") + tc.getWhere());
        String stringSql = sSql.toString();
        SyncLogger.getLogger().fine(stringSql);
        StatementWrapper statement = new StatementWrapper(cm, src, getConnectionPoolName(), stringSql);
        ResultSet rs = null;
        try {
            rs =  statement.query();
            // The statement and result set are not closed here, because the returned iterator
            // reads from them after this method returns.
            return new JDBCResultSetIterator(statement.getStatement(), rs);
        }
        catch (Exception ex) {
            // Only on failure does this method close what it opened, since no iterator takes
            // ownership then.
            closeRs(rs);
            statement.close();
            throw new InfraException(ex, "sync error");
        }
    }

    public Iterator<DataInterface> getUpdatedRows(Timestamp from) throws PssInternalException {
        String where = tc.getWhere();
        SyncNode srcNode = tc.getSrcNode();
        // Rows are ordered by creation time when that field is configured, otherwise by update
        // time, so rows come back oldest first.
        String  orderBy = srcNode.getCreateTimeField();
        if (orderBy == null) {
            orderBy = srcNode.getUpdateTimeField();
        }
        // Only rows changed strictly after from are picked, so a row whose update time equals from
        // is not returned again.
        String sql =
            "select " + printList(tc.getColumnsNode().getSourceIter()) +
            " from " + srcNode.getTableNameForSubQueries() + 
            " where " + srcNode.getUpdateTimeField() + ">?" + (where != null ? " and " + where : "") +
            " order by " + orderBy + " asc ";
        SyncLogger.getLogger().fine(sql);
        StatementWrapper statement = new StatementWrapper(cm, src, getConnectionPoolName(), sql);
        ResultSet rs = null;
        try {
            LinkedList<Object> bind = new LinkedList<Object>();
            // The single bind value fills the ? placeholder in the update-time comparison.
            bind.add(from);
            rs = statement.query(bind);
            return new JDBCResultSetIterator(statement.getStatement(), rs);
        }
        catch (Exception ex) {
            closeRs(rs);
            statement.close();
            throw new InfraException(ex, "sync error");
        }
    }

    public int purgeDeleted(Timestamp from) throws PssInternalException {
        String where = tc.getWhere();
        // The delete uses the plain table name, while the queries use the sub-query form of it; it
        // removes only rows flagged 'T' and older than from.
        String sql = "delete from " + tc.getSrcNode().getTableName() +
                 " where " + tc.getSrcNode().getDeletedField() + "='T'" +
                 " and " + tc.getSrcNode().getUpdateTimeField() + "<?" +
                 (where != null ? " and " + where : "");
        StatementWrapper statement = new StatementWrapper(cm, src, getConnectionPoolName(), sql);
        try {
            LinkedList<Object> bind = new LinkedList<Object>();
            bind.add(from);
            // Returns how many rows were removed; the statement is closed in finally whether or
            // not the delete succeeds.
            int effected = statement.update(bind);
            return effected;
        }
        catch (Exception ex) {
            throw  new InfraException(ex, "sync error");
        }
        finally {
            statement.close();
        }
    }

    public Integer countAll(boolean includeDeleted) throws PssInternalException {
        StringBuffer sql = new StringBuffer("select count(*) as AMOUNT from " + tc.getSrcNode().getTableNameForSubQueries());
        // A single where keyword is written when any condition follows, and and joins the two
        // conditions when both are present.
        if (!includeDeleted || tc.getWhere() != null)
            sql.append(" where ");
        if (!includeDeleted)
            sql.append(tc.getSrcNode().getDeletedField() + "='F'");
        if (tc.getWhere() != null) {
            if (!includeDeleted)
                sql.append(" and ");
            sql.append(tc.getWhere());
        }
        StatementWrapper statement = new StatementWrapper(cm, src, getConnectionPoolName(), sql.toString());
        try {
            ResultSet rs = statement.query();
            // count(*) always returns one row, so next() is not checked.
            rs.next();
            int amount = rs.getInt(1);
            return new Integer(amount);
        }
        catch (SQLException ex) {
            throw  new InfraException(ex, "sync error");
        }
        finally {
            statement.close();
        }
    }

    protected String  getConnectionPoolName() {
        // The pool name is that of the source node, the same pool openTransaction draws src from.
        return tc.getSrcNode().getConnectionPool();
    }

}
