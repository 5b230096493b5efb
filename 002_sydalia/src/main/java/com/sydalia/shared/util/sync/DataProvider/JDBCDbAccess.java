/*
 * Shared base for JDBC-backed table access that builds SQL fragments from column-name and value
 * iterators and binds values to prepared statements. The fragment builders write a literal null or
 * "is null" for null values and a ? placeholder otherwise. The bindParams methods skip nulls, so
 * placeholder indices stay aligned with the fragments. Subclasses supply the pool name and the
 * transaction methods, and isValid checks that the pool exists.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;

public abstract class JDBCDbAccess implements DbAccessInterface
{
   static final String COMMA = ",";
   static final String QUESTION = "?";
   static final String EQUAL_QUESTION = "=?";
   static final String AND = " and ";
   static final String NULL = "null";
   static final String EQUAL_NULL = "=null";
   static final String IS_NULL = " is null";

   TableConfig tc;
   ConnectionManager cm;

   public JDBCDbAccess(TableConfig _tc) throws PssInternalException
   {
      try
      {
         tc=_tc;
         cm = ConnectionManager.getInstance();
      }
      catch (PssInternalException e)
      {
         throw new InfraException(e, "sync error");
      }
   }

   /**
    * Valid only when the connection manager knows the pool named by the subclass.
    */
   public boolean isValid() 
   {
      if (cm.isPoolDefined(getConnectionPoolName()) == true)
         return true;
      return false;
   }
   protected abstract String getConnectionPoolName();

   public abstract void  cleanup() throws PssInternalException;
   public abstract void  openTransaction() throws PssInternalException;
   public abstract void  commitTransaction() throws PssInternalException;
   public abstract void  cancelTransaction() throws PssInternalException;


   /**
    * Joins names with commas, e.g. [a, b, c] gives "a,b,c". An empty iterator gives "". Elements
    * must be Strings, or the cast fails.
    */
   String printList(Iterator<?> iter)
   {
      StringBuffer ret = new StringBuffer();
      if (iter.hasNext()) {
         ret.append((String)iter.next());
      }
      while(iter.hasNext()) 
      {
         ret.append(COMMA).append((String)iter.next());
      }
      return ret.toString();
   }
  
   /**
    * Writes one entry per value, e.g. [5, null, 7] gives "?,null,?", so nulls go into the SQL text
    * and not into the binds.
    */
   String printQuestionsList(Iterator<?> iter)
   {
      StringBuffer ret = new StringBuffer();
      if (iter.hasNext()) 
      {
         Object obj = iter.next();
         if(obj == null) 
         {
            ret.append(NULL);
         }
         else 
         {
            ret.append(QUESTION);
         }
      }
      while(iter.hasNext()) 
      {
         Object obj = iter.next();
         if(obj == null) 
         {
            ret.append(COMMA).append(NULL);
         }
         else 
         {
            ret.append(COMMA).append(QUESTION);
         }
      }
      return ret.toString();
   }

   /**
    * Builds a WHERE condition. For names [id, name] and values [5, null] the result is "id=? and
    * name is null". The value iterator must have at least as many elements as the name iterator,
    * or next throws NoSuchElementException.
    */
   String printWhereListAndQuestion(Iterator<?> nameIter, Iterator<?> valIter)
   {
      StringBuffer ret = new StringBuffer();
      if (nameIter.hasNext()) 
      {
         Object name = nameIter.next();
         Object val = valIter.next();
         if(val == null) 
         {
            ret.append((String)name).append(IS_NULL);
         }
         else 
         {
            ret.append((String)name).append(EQUAL_QUESTION);
         }
      }
      while(nameIter.hasNext()) 
      {
         Object name = nameIter.next();
         Object val = valIter.next();
         if(val == null) 
         {
            ret.append(AND).append((String)name).append(IS_NULL);
         }
         else 
         {
            ret.append(AND).append((String)name).append(EQUAL_QUESTION);
         }
      }
      return ret.toString();
   }

   /**
    * Builds a SET list. For names [id, name] and values [5, null] the result is "id=?,name=null".
    * Values must follow the same order as names.
    */
   String printListAndQuestion(Iterator<?> nameIter, Iterator<?> valIter)
   {
      StringBuffer ret = new StringBuffer();
      if (nameIter.hasNext()) 
      {
         Object name = nameIter.next();
         Object val = valIter.next();
         if (val == null)
         {
            ret.append((String)name).append(EQUAL_NULL);
         }
         else
         {
            ret.append((String)name).append(EQUAL_QUESTION);
         }
      }
      while(nameIter.hasNext()) 
      {
         Object name = nameIter.next();
         Object val = valIter.next();
         if (val == null)
         {
            ret.append(COMMA).append((String)name).append(EQUAL_NULL);
         }
         else
         {
            ret.append(COMMA).append((String)name).append(EQUAL_QUESTION);
         }
      }
      return ret.toString();
   }

   /**
    * Binds only non-null values, so index 1 goes to the first non-null value, e.g. [5, null, 7]
    * binds 5 at 1 and 7 at 2, matching the placeholders from printQuestionsList.
    */
   void bindParams(PreparedStatement stmt, Iterator<?> valIter) throws PssInternalException
   {
      try
      {
         int idx=1;
         while(valIter.hasNext())
         {
            Object val = valIter.next();
            if (val!=null)
            {
            	mySetObject(stmt,val,idx);
            	idx++;
            }
         }
      }
      catch (SQLException e)
      {
         throw new InfraException(e, "sync error");
      }
   }
   /**
    * Binds the SET values first and then the key values, continuing the same index. For SET values
    * [x, null] and key [9], x goes to 1 and 9 to 2.
    */
   void bindParams(PreparedStatement stmt, Iterator<?> valIter, Iterator<?> pkIter) throws PssInternalException
   {
      try
      {
         int idx=1;
         while(valIter.hasNext())
         {
            Object val = valIter.next();
            if (val!=null)
            {
            	mySetObject(stmt,val,idx);
            	idx++;
            }
         }
         while(pkIter.hasNext())
         {
            Object val = pkIter.next();
            if (val!=null)
            {
            	mySetObject(stmt,val,idx);
            	idx++;
            }
         }
      }
      catch (SQLException e)
      {
         throw new InfraException(e, "sync error");
      }
   }
   /**
    * Looks up the pool type on every bind. On an oracle pool a Timestamp needs stmt to be an
    * OraclePreparedStatement, or the cast throws ClassCastException.
    */
   private void mySetObject(PreparedStatement stmt, Object val, int idx) throws SQLException
   {
	  boolean oracle = false; 
	  String pool = tc.getDstNode().getConnectionPool();
	  if (pool!=null && cm.getPoolType(pool).equals("oracle"))
		  oracle=true;
	  //oracle bypass
	  if (oracle && val instanceof Timestamp)
	  {
		  // on oracle pools timestamps are bound as oracle DATE values
		  Timestamp t = (Timestamp)val;
		  ((OraclePreparedStatement)stmt).setDATE(idx,new DATE(t));
		  SyncLogger.getLogger().finer("bypassing oracle time problem for "+idx+" = "+val);
	  }
	  else
	  {
	      // All other values, and Timestamps on other pool types, use the driver's default
	      // mapping.
	      stmt.setObject(idx,val);
	  }
   }
   /**
    * Accepts null and swallows close errors, so it can run on a cleanup path without throwing.
    */
   static final void closeStmt(Statement stmt)
   {
      try
      {
         if (stmt!=null)
            stmt.close();
      }
      catch (Exception exe)
      {
      }
   }

   static final void closeRs(ResultSet rs)
   {
      try
      {
         if (rs!=null)
            rs.close();
      }
      catch (Exception exe)
      {
      }
   }

  /**
   * No dependencies are registered for JDBC access.
   */
  public boolean setDependencies(TaskParameters taskParameters)
  {
    return false;
  }
}
