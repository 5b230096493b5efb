package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Timestamp;

/**
 * The destination side of a table synchronization.
 */
public interface DstDbAccessInterface extends DbAccessInterface {

   /**
    * @return the latest source update time that the destination holds
    */
   public Timestamp getDstMaxUpdateTime() throws PssInternalException;

   /**
    * Records the latest source update time applied, read back by getDstMaxUpdateTime.
    */
   public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException;

   public int insert(DataInterface data) throws PssInternalException;

   public int update(DataInterface data) throws PssInternalException;

   public int delete(DataInterface data) throws PssInternalException;

   public int deleteAll() throws PssInternalException;

   /**
    * @return the number of rows, deleted ones too when includeDeleted is set
    */
   public Integer countAll(boolean includeDeleted) throws PssInternalException;
}
