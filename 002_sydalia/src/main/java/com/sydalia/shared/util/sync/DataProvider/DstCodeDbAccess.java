/*
 * DstCodeDbAccess is a destination that touches no database. Opening and committing a transaction
 * only print a line to standard output. Every insert, update, delete and count reports 1, and the
 * latest update time is the epoch. Cleanup clears the two request-related fields that no other
 * method here sets.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncComm.SyncRequestor;

import java.sql.Timestamp;

/** 
 * Destination access that does no database work; every operation reports success.
 */
public class DstCodeDbAccess implements DstDbAccessInterface 
{
    TableConfig tc;
    DstRequestMsgData dstRequestMsgData = null;
    SyncRequestor sr = null;
    public DstCodeDbAccess(TableConfig _tc){
         tc = _tc;
    }   
    
   public boolean isValid() {
      return true;
  }
        
  public void cleanup() throws PssInternalException{
      dstRequestMsgData = null;
      sr = null;
  }
  public void openTransaction() throws PssInternalException{
     System.out.println("OpenTransaction");
  }      
  public void commitTransaction() throws PssInternalException{
     System.out.println("CommitTransaction");
  }
  
  public void cancelTransaction() throws PssInternalException{
  }
  
  /**
   * Timestamp 0 is the epoch, so any source row with a later update time compares as newer.
   */
  public Timestamp getDstMaxUpdateTime() throws PssInternalException{
     return new Timestamp(0);
  }
  
  public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException{  
  }
  
  /**
   * Reports one affected row without writing anything. update, delete and deleteAll do the same.
   */
  public int insert(DataInterface data) throws PssInternalException{
     return 1;
  }
  
  public int update(DataInterface data) throws PssInternalException{
     return 1;
  }
  
  public int delete(DataInterface data) throws PssInternalException{
     return 1;
  }
  
  public int deleteAll() throws PssInternalException{
     return 1;
  }
  
  public Integer countAll(boolean includeDeleted) throws PssInternalException{
     return new Integer(1);
  }

  /**
   * Returns false and ignores the task parameters.
   */
  public boolean setDependencies(TaskParameters taskParameters) {
    return false;
}
  
}
