/*
 * DstJDBCDbAccess writes synced rows into the destination table through a pooled JDBC connection
 * inside one explicit transaction. openTransaction takes a connection from cm, which is inherited,
 * records its auto-commit setting and turns auto-commit off. insert, update, delete, deleteAll and
 * the queries then all run on that connection. commitTransaction or cancelTransaction ends the
 * work and calls cleanup, which restores auto-commit and returns the connection to the pool.
 * Table, column and key names come from the TableConfig dst node and its column pairs, and values
 * are bound from the source-side fields of each data object.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.infra.db.manage.StatementWrapper;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.Config.TableConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;

public class DstJDBCDbAccess extends JDBCDbAccess
   implements DstDbAccessInterface  {
   /**
    * Non-null exactly while a transaction is open. openTransaction and commitTransaction use that
    * to reject calls made out of order.
    */
   protected Connection dst;

   /**
    * One logger is shared by all instances. checkAffected reports through it.
    */
   private static Logger logger = LogService.loadLogger("com.sydalia.shared.sync",null,
         "IN", "INBA", null, null, false, "infra.sync");

   public DstJDBCDbAccess(TableConfig _tc) throws PssInternalException{
      super(_tc);
   }

   protected boolean dstReadOnly = false;
   /**
    * Holds the auto-commit setting the pooled connection had on opening, so cleanup can give it
    * back unchanged.
    */
   protected boolean dstAutoCommit = true;

   public void cleanup() throws PssInternalException {
      try {
         // Does nothing when no connection is held, so calling it twice, or before any open, is
         // harmless.
         if (cm!=null && dst != null){
            dst.setAutoCommit(dstAutoCommit);
            cm.freeConnection(getConnectionPoolName(), dst);
            // Clearing dst allows the next openTransaction to take a new connection.
            dst = null;
         }
      } catch (SQLException e) {
         throw new InfraException(e, "sync error");
      }
   }
   public void openTransaction() throws PssInternalException {
      if (dst != null) {
         throw new InfraException(null,"Can't open transaction (Opened transaction already exists)");
      }    

      try {
         dst = cm.getConnection(getConnectionPoolName());
         dstReadOnly = dst.isReadOnly();
         dstAutoCommit = dst.getAutoCommit();
         // Auto-commit is switched off so every statement up to commit or rollback belongs to one
         // transaction.
         dst.setAutoCommit(false);
      } catch (Exception e) {
         throw new InfraException(e, "sync error");
      }
   }
   public void commitTransaction() throws PssInternalException {
      if (dst == null) {
         throw new InfraException(null, "Can't commit transaction (There is no opened transaction)");
      }    
      try {
         dst.commit();
         // cleanup runs only after a successful commit. If commit throws, dst stays set, and
         // cancelTransaction can still roll back and release it.
         cleanup();
      } catch (SQLException e) {
         throw new InfraException(e, "sync error");
      }
   }

   /**
    * Quietly does nothing when no transaction is open, so it can be called on any error path.
    */
   public void cancelTransaction() throws PssInternalException{
      if (dst != null) {
         try {
            dst.rollback();
            cleanup();
         } catch (SQLException e) {
            throw new InfraException(e, "sync error");
         }
      }

   }


   public Timestamp getDstMaxUpdateTime() throws PssInternalException{
      Timestamp ret = null;

      StringBuffer sql = new StringBuffer();
      sql.append("select max(");
      // Builds "select max(<update field>) as maxTime from <dst table>". An empty table gives
      // NULL, which becomes Timestamp 0 below.
      sql.append(tc.getDstNode().getUpdateTimeField());
      sql.append(")  as maxTime from ");
      sql.append(tc.getDstNode().getTableName());
      StatementWrapper statement = new StatementWrapper(cm, dst,
            getConnectionPoolName(), sql.toString());
      ResultSet rs = null;
      try {
         rs = statement.query();
         if (rs.next()) {
            ret = rs.getTimestamp(1);
         }
         if (ret == null) {
            ret = new Timestamp(0);
         }
      } catch (SQLException e) {
         throw new InfraException(e, "sync error");
      } finally {
         closeRs(rs);
         statement.close();
      }
      return ret;
   }


   /**
    * Does nothing, because the maximum is always recomputed from the destination table itself.
    */
   public void setDstMaxUpdateTime(Timestamp ts) {
   }


   public int insert(DataInterface data) throws PssInternalException {
      StringBuffer sql = new StringBuffer();
      sql.append("insert into ");
      sql.append(tc.getDstNode().getTableName());
      sql.append("(");
      // Destination column names come from the columns pair's dst side, and placeholders are
      // produced from the values of its source side, so both sides must list columns in the same
      // order.
      sql.append(printList(tc.getColumnsNode().getDstIter()));
      sql.append(") ");
      sql.append("select ");
      sql.append(printQuestionsList(data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator()));

      // The 'from' sub-query acts as a one-row dummy table; the row is inserted
      // only when 'where not exists (select 1 from ...)' finds no row with the same key.

      sql.append(" from (select max(1) as c1 from ");
      sql.append(tc.getDstNode().getTableName());
      // The table name is reused as the alias of the one-row derived table.
      sql.append(" where 0=1) ");
      sql.append(tc.getDstNode().getTableName());

      // If a row with the same key already exists, nothing is inserted, affected is 0, and
      // checkAffected logs it without throwing.
      sql.append(" where not exists (select 1 from ");
      sql.append(tc.getDstNode().getTableName());
      sql.append(" where ");

      sql.append(printWhereListAndQuestion(tc.getPKNode().getDstIter(), 
            data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator()));

      sql.append(")");

      logger.fine(new StringBuffer().append("performing insert: ").append(sql.toString()).toString());

      StatementWrapper statement = new StatementWrapper(cm, dst, 
            getConnectionPoolName(), sql.toString());

      try {
         // Column values are bound before key values, matching the placeholder order of the select
         // list and then the not-exists condition.
         LinkedList<Object> bind = new LinkedList<Object>();
         bind.addAll(data.getFieldsValues(tc.getColumnsNode().getSourceIter()));
         bind.addAll(data.getFieldsValues(tc.getPKNode().getSourceIter()));
         int affected = statement.update(bind);
         checkAffected(affected, sql.toString(), 
               data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator(),
               data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator());
         return affected;

      } catch (Exception ex) {
         throw new InfraException(ex,"sync error");
      } finally {
         statement.close();
      }
   }


   public int update(DataInterface data) throws PssInternalException {
      StringBuffer sql = new StringBuffer();
      sql.append("update ");
      sql.append(tc.getDstNode().getTableName());
      sql.append(" set ");
      // Assignments for the columns pair come first and key conditions after, so the bind list
      // below follows that order.
      sql.append(printListAndQuestion(tc.getColumnsNode().getDstIter(),
            data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator()));
      sql.append(" where ");
      sql.append(printWhereListAndQuestion(tc.getPKNode().getDstIter(), 
            data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator()));

      StatementWrapper statement = new StatementWrapper(cm, dst,
            getConnectionPoolName(), sql.toString());

      try {
         LinkedList<Object> bind = new LinkedList<Object>();
         bind.addAll(data.getFieldsValues(tc.getColumnsNode().getSourceIter()));
         bind.addAll(data.getFieldsValues(tc.getPKNode().getSourceIter()));
         int affected = statement.update(bind);
         // An update that matches no row is only logged, and the count is returned to the caller.
         checkAffected(affected, sql.toString(),
               data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator(),
               data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator());
         return affected;

      } catch (Exception ex) {
         throw new InfraException(ex,"sync error");
      } finally {
         statement.close();
      }
   }


   public int delete(DataInterface data) throws PssInternalException {
      StringBuffer sql = new StringBuffer();
      sql.append("delete from ");
      sql.append(tc.getDstNode().getTableName());
      sql.append(" where ");
      sql.append(printWhereListAndQuestion(tc.getPKNode().getDstIter(), 
            data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator()));

      StatementWrapper statement = new StatementWrapper(cm, dst,
            getConnectionPoolName(), sql.toString());

      try {
         // Only key values are bound, and the affected count is returned without the one-row check
         // that insert and update apply.
         int affected = statement.update(data.getFieldsValues(tc.getPKNode().getSourceIter()));
         return affected;

      } catch (Exception ex) {
         throw new InfraException(ex,"sync error");
      } finally {
         statement.close();
      }
   }


   public int deleteAll() throws PssInternalException {
      // The statement has no where clause and no bind values, so it removes every row of the
      // destination table.
      String sql = new StringBuffer().append("delete from ").append(tc.getDstNode().getTableName()).toString(); 
      StatementWrapper statement = new StatementWrapper(cm, dst,
            getConnectionPoolName(), sql);

      try {
         int affected = statement.update();
         return affected;

      } catch (Exception ex) {
         throw new InfraException(ex,"sync error");
      } finally {
         statement.close();
      }
   }
   /**
    * Returns quietly when exactly one row changed. Otherwise it logs, without throwing, a message
    * with id "1001100", for example "expected affected rows was one, but affected is (0) sql to
    * run was:~...~fields: a,b,7,", plus the src and dst handler, table and pool names.
    */
   public void checkAffected(int affected, String sql, Iterator<?> fields1, Iterator<?> fields2) {
      if (affected == 1) {
         return;
      }

      String msg = new StringBuffer()
      .append("expected affected rows was one, but affected is (")
      .append(affected).append(")") 
      .append(" sql to run was:~")
      .append(sql)
      .append("~fields: ")
      .append(showFields(fields1))
      .append(showFields(fields2))
      .toString();

      String alias = tc.getDstNode().getAlias();
      if (alias==null) {
         alias = "none";
      }

      Object[] parms = {  
            tc.getSrcNode().getHandlerName(),
            tc.getSrcNode().getTableName(),
            tc.getSrcNode().getConnectionPool(),
            tc.getDstNode().getHandlerName(),
            tc.getDstNode().getTableName(),
            getConnectionPoolName(),
            alias,
            msg
      };

      logger.config("1001100" /*messageID*/,
            msg /*specialMessage*/,
            parms);
   }        

   /**
    * Writes each value followed by a comma, with null written as "null". Values 1, null and "x"
    * give "1,null,x,".
    */
   public String showFields(Iterator<?> fields){
      if (fields == null) {
         return "";
      }
      StringBuffer out =  new StringBuffer();
      while (fields.hasNext()) {
         Object field = fields.next();
         if (field==null || field.toString() == null) {
            out.append("null");
         } else {
            out.append(field.toString());
         }
         out.append(",");
      }
      return out.toString();
   }

   public Integer countAll(boolean includeDeleted) throws PssInternalException {
      StringBuffer sql = new StringBuffer();
      sql.append("select count(*) from ");
      sql.append(tc.getDstNode().getTableName());
      // When deleted rows are excluded, the query becomes "... where <deleted field>='F'", so only
      // rows flagged 'F' are counted.
      if (!includeDeleted) {
         sql.append(" where ");
      }
      if (!includeDeleted) {
         sql.append(tc.getDstNode().getDeletedField());
         sql.append("='F'");
      }

      StatementWrapper statement = new StatementWrapper(cm, dst,
            getConnectionPoolName(), sql.toString());
      try {
         ResultSet rs = statement.query();
         // count(*) always returns one row, so reading column 1 after a single next() is enough.
         rs.next();
         int amount  = rs.getInt(1);
         return new Integer(amount);
      } catch (SQLException ex) {
         throw new InfraException(ex,"sync error");
      } finally {
         statement.close();
      }
   }

   /**
    * The pool named on the dst node is used both to take and to return the connection.
    */
   protected String getConnectionPoolName(){
      return tc.getDstNode().getConnectionPool();
   }

}
