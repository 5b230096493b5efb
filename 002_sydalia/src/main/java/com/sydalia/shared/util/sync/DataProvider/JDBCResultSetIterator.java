/*
 * Turns a JDBC result set into an Iterator of DataInterface rows. Each row is converted by a
 * DataLoaderFromJDBCResultSet built from a factory object. hasNext reads one row ahead and keeps
 * it until next hands it out. The iterator owns the statement and result set and closes both when
 * the rows run out, on an SQL error, on cleanup or at finalization.
 */
package com.sydalia.shared.util.sync.DataProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

public class JDBCResultSetIterator implements Iterator 
{
  ResultSet rs;
  Statement stmt;
  DataLoaderFromJDBCResultSet loader;
  DataInterface currentData;
  boolean hasNextRow;
  /**
   * True when a row has been fetched and not yet returned by next.
   */
  boolean notRead;
  public JDBCResultSetIterator(Statement _stmt , ResultSet _rs)
  {
    // Uses an empty SimpleData as the row factory.
    this(_stmt,_rs,new SimpleData());
  }
  public JDBCResultSetIterator(Statement _stmt , ResultSet _rs, DataInterface factory)
  {
    stmt=_stmt;
    rs = _rs;
    loader = new DataLoaderFromJDBCResultSet(factory);
    currentData=null;
    hasNextRow = false;
    notRead=true;
  }
  protected void finalize() throws Throwable
  {
    cleanup();
  }
  /**
   * After cleanup notRead is false, so hasNext returns false without touching the closed result
   * set.
   */
  public void cleanup()
  {
    if (rs!=null)
    {
      try
      {
        rs.close();
      }
      catch (Exception e2) 
      {
          
      }
    }
    if (stmt!=null) 
    {
      try
      {
        stmt.close();
      }
      catch (Exception e2) 
      {
            
      }
    }
    notRead=false;
    hasNextRow=false;
    currentData=null;
  }
  /**
   * Advances only when notRead is set, so repeated hasNext calls return the same buffered row.
   * When rows run out, both resources are closed and nulled at once.
   */
  public boolean hasNext() 
  {
    try 
    {
      if (notRead)
      {
        if (rs.next()==true)
        {
          notRead=false;
          hasNextRow=true;
          currentData = loader.toData(rs);
        }
        else
        {
          notRead=false;
          hasNextRow=false;
          currentData=null;
          rs.close();
          rs = null;
          stmt.close();
          stmt = null;
        }
      }
    }
    catch (SQLException ex) 
    {
      // An SQL error closes everything and is rethrown as an unchecked exception.
      cleanup();
      throw new RuntimeException(ex);
    }
    return hasNextRow;
  }
  /**
   * With no row left it returns null instead of throwing NoSuchElementException. Setting notRead
   * makes the following hasNext fetch a new row.
   */
  public DataInterface next() 
  {
    if (hasNext()==true)
    {
      notRead = true;
      hasNextRow = false;
    }
    return currentData;
  }
  public void remove() 
  {
    // do nothing - operation not supported;
  }
}
