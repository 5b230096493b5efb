/*
 * Destination stub that writes nothing. Each write and count prints a label to standard output,
 * and the transaction and cleanup methods do nothing. The row data itself is never printed, and
 * the table config is stored but not read here. It reports valid, registers no dependencies, and
 * always claims one affected row.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.Config.TableConfig;

import java.sql.Timestamp;

public class PrintDstDbAccess implements DstDbAccessInterface {
  TableConfig tc;

  public PrintDstDbAccess(TableConfig _tc) {
    tc = _tc;
  }
  public boolean isValid() {
    return true;
  }

  public void openTransaction() throws PssInternalException {
  }
  public void commitTransaction()  throws PssInternalException{
  }
  public void cancelTransaction()  throws PssInternalException{
  }

  public void cleanup() throws PssInternalException{
  }

  public Timestamp getDstMaxUpdateTime() throws PssInternalException 
  {
    // Always zero milliseconds since the epoch, because setDstMaxUpdateTime stores nothing.
    return new Timestamp(0);
  }
  public void  setDstMaxUpdateTime(Timestamp ts) {
  }

  /**
   * Returns 1 as if one row were affected.
   */
  public int insert(DataInterface data)  throws PssInternalException{
    System.out.println("Insert \r\n");
    return 1;
  }

  public int update(DataInterface data)  throws PssInternalException{
    System.out.println("Update \r\n");
    return 1;
  }

  public int delete(DataInterface data)  throws PssInternalException{
    System.out.println("delete \r\n");
    return 1;
  }

  public int deleteAll()  throws PssInternalException{
    System.out.println("delete all \r\n");
    return 1;
  }

  /**
   * Returns 1 whatever includeDeleted is.
   */
  public Integer countAll(boolean includeDeleted) throws PssInternalException
  {
    System.out.println("count all \r\n");
    return new Integer(1);
  }
  
  public boolean setDependencies(TaskParameters taskParameters)
  {
    return false;
  }
}
